/*
 * Creates a project's fund source (pmas_projfundsource) from a bill's fund-source rows.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class SynFunSourceHelper {
    public static void createFunSource(DynamicObject bill, Date applyDate, String sourceEntity) {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }
}
