/*
 * The operation on whose behalf the budget-control service is called.
 */
package kd.pmgt.pmbs.common.enums;

public enum BudgetCtrlEnum {
    AUDIT,
    SUBMIT;
}
