/* Stand-in of the platform class, written from its callers in this project: the code rule that numbers the bills of an entity. */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {
    private final DynamicObject rule;

    /** The rule as its bos_coderule record. */
    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public DynamicObject getRule() {
        return rule;
    }
}
