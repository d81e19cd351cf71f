/*
 * Plan type codes "1" to "5", each paired with the Chinese display name that getName returns;
 * getValue returns the stored code.
 */
package kd.pccs.placs.common.enums;

/**
 * 计划类型（placs_majortype / placs_plantype 的 plantype）.
 */
public enum PlanTypeEnum {
    MAINPLAN("1", "主项计划"),
    MAJORPLAN("2", "专项计划"),
    DEPTPLAN("3", "部门计划"),
    PRIVATEPLAN("4", "个人计划"),
    DEPTFENJIEPLAN("5", "部门分解计划");

    private String value;

    private String name;

    PlanTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
