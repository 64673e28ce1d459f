/*
 * Reads supervision key properties: pmbs_superviseprop records with their description (propdesc).
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;

public class SupervisionPropDBHelper {
    /** The key property with the id, or null when there is none. */
    public static SupervisePropModel getById(Long id) {
        DynamicObject prop = BusinessDataServiceHelper.loadSingle(id, "pmbs_superviseprop");
        return prop == null ? null : new SupervisePropModel(id, prop.getString("propdesc"));
    }
}
