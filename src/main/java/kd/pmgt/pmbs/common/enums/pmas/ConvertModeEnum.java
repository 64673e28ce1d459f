/*
 * Exchange-rate conversion mode: direct (multiply) or indirect (divide).
 */
package kd.pmgt.pmbs.common.enums.pmas;

public enum ConvertModeEnum {
    EXCVAL("EXCVAL"),
    INDIRECTEXRATE("INDIRECTEXRATE");

    private final String value;

    ConvertModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
