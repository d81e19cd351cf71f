/*
 * Plan status codes A to D: creating, checking, published and history.
 */
package kd.pccs.placs.common.enums;

/**
 * 计划状态.
 */
public enum PlanEnum {
    CREATEING("A"),
    CHECKING("B"),
    PUBLISHED("C"),
    HISTORY("D");

    private String value;

    PlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
