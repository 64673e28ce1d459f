/* Stand-in of the platform class, written from its callers in this project: numbers bills by their
 * code rule. A rule is a bos_coderule record saved by the caller for an entity (bizobject): a
 * prefix, then the next serial number padded with zeros to seqlength digits; serial keeps the last
 * number given. An entity without a rule has none. */
package kd.bos.servicehelper.coderule;

import org.apache.commons.lang3.StringUtils;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter[]{new QFilter("bizobject", "=", entityNumber)});
        return rule == null ? null : new CodeRuleInfo(rule);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(codeRule.getRule().getPkValue(), "bos_coderule");
        int serial = rule.getInt("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return StringUtils.defaultString(rule.getString("prefix")) + StringUtils.leftPad(String.valueOf(serial), rule.getInt("seqlength"), '0');
    }
}
