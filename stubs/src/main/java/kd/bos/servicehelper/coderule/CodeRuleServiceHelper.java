/* Stand-in of the platform class, written from its callers in this project: numbers bills by their code rule. */
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue B.");
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue B.");
    }
}
