/*
 * Codes for the groups that a work-hours submission bill is split into; getValue returns the code.
 */
package kd.pccs.placs.common.enums;

/**
 * 工时提交单拆分分组. 分组键为值加序号并以 startsWith 判断，任一值都不是另一值的前缀.
 */
public enum WorkHoursGroupEnum {
    GROUP_PROJECT_NODEPT("PN"),
    GROUP_TRANSACTION("TX"),
    GROUP_PROJECT_DEPT("PD"),
    GROUP_PERSON("PS");

    private String value;

    WorkHoursGroupEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
