/*
 * How a project's budget is split over its control rows.
 */
package kd.pmgt.pmbs.common.enums;

public enum SplitTypeEnum {
    TOTALAMTSPLIT("TOTALAMTSPLIT");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
