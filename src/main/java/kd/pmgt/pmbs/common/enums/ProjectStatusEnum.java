/*
 * Numbers of the project statuses (bd_projectstatus records of the status dimension).
 */
package kd.pmgt.pmbs.common.enums;

public enum ProjectStatusEnum {
    APPROVAL_IN("APPROVAL_IN"),
    APPROVAL_SUCC("APPROVAL_SUCC");

    private final String value;

    ProjectStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
