/*
 * Bill status codes: A for temp-saved, B for unchecked, C for checked.
 */
package kd.pccs.placs.common.enums;

/**
 * 单据状态.
 */
public enum StatusEnum {
    TEMPSAVE("A"),
    UNCHECKED("B"),
    CHECKED("C");

    private String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
