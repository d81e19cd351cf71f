/*
 * Stage codes for the project stage entry; getValue returns the stored code.
 */
package kd.pccs.placs.common.enums.project;

/**
 * 项目阶段（bd_project.stageentry 的 stage）.
 */
public enum ProjectStageEnum {
    FEASIBILITYSTUDYSTAGE_S("P01");

    private String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
