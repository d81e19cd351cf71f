/*
 * A yes/no flag that is stored as "1" or "0".
 */
package kd.pccs.placs.common.enums;

/**
 * 是否标识.
 */
public enum DefaultEnum {
    YES("1"),
    NO("0");

    private String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
