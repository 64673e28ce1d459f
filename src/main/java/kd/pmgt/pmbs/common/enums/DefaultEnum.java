/*
 * Yes/no flag as stored in text fields such as issys and isvalid.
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
