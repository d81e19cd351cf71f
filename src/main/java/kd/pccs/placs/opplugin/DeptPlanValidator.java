/*
 * Checks plans being submitted: each one needs at least one task row, and task names must differ.
 * Errors are added to the entity being checked and do not stop the loop, so one operation can
 * report problems on several plans.
 */
package kd.pccs.placs.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 部门计划提交校验：计划须有任务行，且任务名称不能重复（与主项计划提交校验相同）.
 */
public class DeptPlanValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Operations other than submit pass without any check.
        if ("submit".equals(getOperateKey())) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection tasks = bill.getDynamicObjectCollection("taskentity");
                // 部门计划没有 billname，用计划名称 name
                if (tasks.size() <= 0) {
                    // The duplicate check still runs after this error, although an empty
                    // collection has no rows for it to compare.
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("单据%s的分录中缺少任务行，请要执行的任务行。", "DeptPlanValidator_1", "pccs-placs-opplugin", new Object[0]),
                                    bill.getString("name")));
                }
                // 只报告第一对重名的行，行号从 1 开始
                Map<String, Integer> dic = new HashMap<>(tasks.size());
                for (int i = 0; i < tasks.size(); i++) {
                    String name = tasks.get(i).getString("name");
                    // HashMap accepts null keys, so two rows that both lack a name count as
                    // duplicates.
                    if (dic.containsKey(name)) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%1$s行与第%2$s行的任务名称重复，请修改。", "DeptPlanValidator_2", "pccs-placs-opplugin", new Object[0]),
                                        dic.get(name) + 1, i + 1));
                        // Only the first repeated name is reported for each plan.
                        break;
                    } else {
                        dic.put(name, i);
                    }
                }
            }
        }
    }
}
