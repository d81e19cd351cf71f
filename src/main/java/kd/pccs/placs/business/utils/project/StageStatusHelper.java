/*
 * Records the status of one project stage on a project record: the project is loaded again by key,
 * the stage's row in its stage entry is found or added, the status is written, and the project is
 * saved.
 */
package kd.pccs.placs.business.utils.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.common.enums.project.ProjectStageEnum;
import kd.pccs.placs.common.enums.project.ProjectStatusEnum;

/**
 * 项目阶段状态.
 */
public class StageStatusHelper {

    private static final String PROJECT_ENTITY = "bd_project";

    /**
     * Only static methods are offered, so no instance is created.
     */
    private StageStatusHelper() {
    }

    /**
     * 设置项目某阶段的状态：重新加载项目，在阶段分录 stageentry 中找到该阶段的行（没有则新增），
     * stagestatus 置为状态值，状态为 null 时清空；然后保存项目.
     */
    public static void changeStatus(DynamicObject project, ProjectStageEnum stage, ProjectStatusEnum status) {
        // The copy that is changed and saved is the reloaded one, so the caller's object is not
        // updated, and unsaved edits held in it are not written.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(project.getPkValue(), PROJECT_ENTITY);
        DynamicObjectCollection stageEntries = projectObj.getDynamicObjectCollection("stageentry");
        DynamicObject stageEntry = null;
        for (DynamicObject entry : stageEntries) {
            // Only the first row with a matching stage code is updated.
            if (StringUtils.equals(stage.getValue(), entry.getString("stage"))) {
                stageEntry = entry;
                break;
            }
        }
        // A stage with no row yet gets a new row appended with its code.
        if (stageEntry == null) {
            stageEntry = stageEntries.addNew();
            stageEntry.set("stage", stage.getValue());
        }
        stageEntry.set("stagestatus", status == null ? null : status.getValue());
        SaveServiceHelper.save(new DynamicObject[]{projectObj});
    }
}
