/*
 * Validity of a project objective.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * A single constant, VALID, whose getValue returns the same text as its name.
 */
public enum ProjValidEnum {
    VALID("VALID");

    private final String value;

    ProjValidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
