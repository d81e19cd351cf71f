/*
 * Task type numbers, matched against the number field of task type records.
 */
package kd.pccs.placs.common.enums;

/**
 * 任务类型编码（placs_tasktype 的 number）.
 */
public enum TaskTypeEnum {
    ASSIGNTASK("TT01");

    private String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
