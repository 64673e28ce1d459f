/*
 * How the budget-control service controls a project's budget.
 */
package kd.pmgt.pmbs.common.enums;

public enum BudgetCtlModeEnum {
    NOTCONTROL("NOTCONTROL"),
    CONTROLANDOCCUPY("CONTROLANDOCCUPY"),
    CONTROLANDADJUST("CONTROLANDADJUST");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
