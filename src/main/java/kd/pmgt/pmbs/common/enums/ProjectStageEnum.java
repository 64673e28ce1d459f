/*
 * Numbers of the project stages (bd_projectstatus records of the stage dimension).
 */
package kd.pmgt.pmbs.common.enums;

public enum ProjectStageEnum {
    PROPOSALSTAGE_S("PROPOSALSTAGE_S"),
    FEASIBILITYSTUDYSTAGE_S("FEASIBILITYSTUDYSTAGE_S");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
