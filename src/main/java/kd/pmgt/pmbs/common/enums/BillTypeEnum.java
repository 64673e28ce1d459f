/*
 * Whether a bill is the first of its kind for a project or an adjustment of it.
 */
package kd.pmgt.pmbs.common.enums;

public enum BillTypeEnum {
    NEW("NEW"),
    ADJUST("ADJUST");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
