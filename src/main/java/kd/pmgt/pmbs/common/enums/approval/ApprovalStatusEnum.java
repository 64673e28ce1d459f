/*
 * Approval status of a project approval.
 */
package kd.pmgt.pmbs.common.enums.approval;

public enum ApprovalStatusEnum {
    ONGOING("ONGOING");

    private final String value;

    ApprovalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
