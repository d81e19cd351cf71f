/*
 * Major type numbers, matched against the number field of the major type records.
 */
package kd.pccs.placs.common.enums;

/**
 * 专业类型编码（placs_majortype 的 number）.
 */
public enum MajorTypeEnum {
    FEASIBILITYSTUDY_S("MT01");

    private String value;

    MajorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
