/*
 * Source type of a budget: expenditure, income or the overall budget.
 */
package kd.pmgt.pmbs.common.enums;

public enum BudgetSourceTypeEnum {
    OUT("OUT"),
    IN("IN"),
    TOTAL("TOTAL");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
