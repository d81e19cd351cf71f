/*
 * Budget stage numbers, matched against the number field of the budget stage records.
 */
package kd.pccs.placs.common.enums.project;

/**
 * 概算阶段编码（pmbs_budgetstage 的 number）.
 */
public enum BudgetStageEnum {
    PREINSTALL_2("BS02");

    private String value;

    BudgetStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
