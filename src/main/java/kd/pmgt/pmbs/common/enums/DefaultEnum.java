/*
 * Yes/no flag as the string "1", set on and filtered by flag fields such as issys (bool fields).
 */
package kd.pmgt.pmbs.common.enums;

public enum DefaultEnum {
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
