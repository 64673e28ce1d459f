/*
 * Pay direction of a contract: income or expenditure.
 */
package kd.pmgt.pmbs.common.enums;

public enum PayDirectionEnum {
    IN("IN"),
    OUT("OUT");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
