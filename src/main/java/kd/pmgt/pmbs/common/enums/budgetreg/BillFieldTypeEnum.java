/*
 * Actions recorded on a budget execution record.
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

/**
 * Three action constants, each holding a code equal to its own name and read through getNumber
 * rather than getValue.
 */
public enum BillFieldTypeEnum {
    TAKE_OPERATION("TAKE_OPERATION"),
    EXEC_OPERATION("EXEC_OPERATION"),
    TAKEANDEXEC_OPERATION("TAKEANDEXEC_OPERATION");

    private final String value;

    BillFieldTypeEnum(String value) {
        this.value = value;
    }

    public String getNumber() {
        return value;
    }
}
