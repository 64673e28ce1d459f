/*
 * Bill numbers from the code rule of an entity.
 */
package kd.pmgt.pmbs.common.utils.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {
    public static String getBillNo(String entityNumber, DynamicObject bill, String orgId) {
        throw new UnsupportedOperationException("Made to work in issue B.");
    }
}
