/*
 * Status codes for a project stage row; getValue returns the stored code.
 */
package kd.pccs.placs.common.enums.project;

/**
 * 项目阶段状态（bd_project.stageentry 的 stagestatus）.
 */
public enum ProjectStatusEnum {
    APPROVAL_IN("S01");

    private String value;

    ProjectStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
