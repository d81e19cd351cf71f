/*
 * Transaction type numbers: TX01 for result and TX02 for meeting, matched against the records'
 * number.
 */
package kd.pccs.placs.common.enums;

/**
 * 事务类型编码（placs_transactiontype 的 number）.
 */
public enum TransactionTypeEnum {
    RESULT("TX01"),
    MEETING("TX02");

    private String value;

    TransactionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
