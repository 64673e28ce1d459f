/*
 * Bill numbers from the code rule of an entity.
 */
package kd.pmgt.pmbs.common.utils.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {
    /** The next number of the entity's code rule for the bill, or null when the entity has no rule. */
    public static String getBillNo(String entityNumber, DynamicObject bill, String orgId) {
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entityNumber, bill, orgId);
        return codeRule == null ? null : CodeRuleServiceHelper.getNumber(codeRule, bill);
    }
}
