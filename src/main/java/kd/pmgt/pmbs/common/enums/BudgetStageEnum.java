/*
 * Budget stages of a project.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Holds a single stage, PREINSTALL_2, whose getValue string is the same text as the constant's
 * name.
 */
public enum BudgetStageEnum {
    PREINSTALL_2("PREINSTALL_2");

    private final String value;

    BudgetStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
