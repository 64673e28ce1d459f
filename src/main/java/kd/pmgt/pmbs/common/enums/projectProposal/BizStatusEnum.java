/*
 * Business status of a project proposal.
 */
package kd.pmgt.pmbs.common.enums.projectProposal;

/**
 * Two statuses, NORMAL and APPROVAL, each storing its own name as the string that getValue
 * returns.
 */
public enum BizStatusEnum {
    NORMAL("NORMAL"),
    APPROVAL("APPROVAL");

    private final String value;

    BizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
