/*
 * Reads supervision key properties.
 */
package kd.pmgt.pmbs.business.helper;

import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;

public class SupervisionPropDBHelper {
    public static SupervisePropModel getById(Long id) {
        throw new UnsupportedOperationException("Made to work in issue F.");
    }
}
