/*
 * Task completion codes "0" to "5": not started, in progress, overdue, expected late, done on time
 * and done late.
 */
package kd.pccs.placs.common.enums;

/**
 * 任务完成状态.
 */
public enum CompletionStatusEnum {
    UNSTART("0"),
    PROGRESSING("1"),
    OVERDUE("2"),
    ESTIMATEDELAY("3"),
    ONTIMECOMPLETE("4"),
    OVERDUECOMPLETE("5");

    private String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
