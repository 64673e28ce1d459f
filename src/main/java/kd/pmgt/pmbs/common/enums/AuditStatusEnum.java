/*
 * Audit status of a team bill.
 */
package kd.pmgt.pmbs.common.enums;

public enum AuditStatusEnum {
    AUDITED("AUDITED");

    private final String value;

    AuditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
