/*
 * Gives tasks a warning colour from how many days remain before their planned end. Warning
 * settings are read per task type and kept in a map for the length of one call. The remaining days
 * are counted on the project's work calendar when the task has a project, otherwise in plain days.
 * Nothing is saved: callers save the tasks themselves.
 */
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * 任务风险预警颜色.
 */
public class RiskColorUtil {

    private RiskColorUtil() {
    }

    /**
     * 按风险预警设置（appId_riskwarningset）给任务设置 riskcolor.
     * 剩余工期 = 今天到计划结束时间的天数加 1（有项目按项目日历，否则按自然日）；
     * 工期大于 0 时取同任务类型、按 risktime 升序第一个 risktime 不小于工期的颜色.
     *
     * @param appId 应用
     * @param tasks 任务，只改内存中的 riskcolor
     * @param flag  不在任何预警区间时是否清空颜色
     */
    public static void setColor(String appId, DynamicObject[] tasks, boolean flag) {
        // Formatting and then parsing again drops the time of day, so today is midnight.
        Date today = DateUtil.parseShortDate(DateUtil.formatShortDate(DateUtil.getCurrentDate()));
        // Each task type's settings are queried once per call and reused for later tasks of the
        // same type.
        Map<Object, DynamicObject[]> riskWarningMap = new HashMap<>(8);
        for (DynamicObject task : tasks) {
            DynamicObject taskType = task.getDynamicObject("tasktype");
            // Tasks without a type are skipped entirely, so their colour is kept even when the
            // flag is set.
            if (taskType == null) {
                continue;
            }
            DynamicObject[] riskWarnings = riskWarningMap.get(taskType.getPkValue());
            if (riskWarnings == null) {
                // Settings come back sorted by risktime ascending, so the first threshold that
                // fits is the smallest one.
                riskWarnings = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "riskwarningset"),
                        "risktime, riskcolor, tasktype",
                        new QFilter[]{new QFilter("tasktype", "=", taskType.getPkValue())}, "risktime");
                riskWarningMap.put(taskType.getPkValue(), riskWarnings);
            }

            String riskColor = null;
            Date planEndTime = task.getDate("planendtime");
            // 无计划结束时间的任务不在任何区间内
            if (planEndTime != null) {
                DynamicObject project = task.getDynamicObject("project");
                BigDecimal duration;
                if (project != null) {
                    duration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), today, planEndTime, appId);
                } else {
                    duration = BigDecimal.valueOf(DateUtil.getDaysBetweenTwoDate(today, planEndTime));
                }
                // 当天到期按 1 天计
                duration = duration.add(BigDecimal.ONE);
                if (duration.compareTo(BigDecimal.ZERO) > 0) {
                    for (DynamicObject riskWarning : riskWarnings) {
                        // For example, with thresholds 3 and 7, a duration of 5 skips 3 and takes
                        // the colour set for 7; a duration of 9 matches neither threshold.
                        if (duration.compareTo(riskWarning.getBigDecimal("risktime")) <= 0) {
                            riskColor = riskWarning.getString("riskcolor");
                            break;
                        }
                    }
                }
            }

            // When no threshold fits, the current colour is kept unless the flag asks for it to be
            // cleared.
            if (riskColor != null) {
                task.set("riskcolor", riskColor);
            } else if (flag) {
                task.set("riskcolor", null);
            }
        }
    }
}
