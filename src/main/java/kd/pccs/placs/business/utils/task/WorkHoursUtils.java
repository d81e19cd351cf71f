/*
 * Helpers for work-hours data. Split bills are told apart from source bills by their oribillid
 * field. A daily record is looked up for the current user, task and date. A row counts as
 * submittable when any day of its week has a temp-saved record with hours. A user is checked for
 * being in charge of a department through the user's department rows.
 */
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 工时相关工具. 每日工时记录为 appId_workhours（creator、task、workdate、status、actualhour、effectivehour）.
 */
public class WorkHoursUtils {

    /**
     * 原始单（非拆分单）：oribillid 为空.
     */
    public static boolean isSourceBill(DynamicObject workHoursBill) {
        // Blank covers null, empty and whitespace-only values.
        return StringUtils.isBlank(workHoursBill.getString("oribillid"));
    }

    /**
     * 单分支拆单：oribillid 就是自己的主键.
     */
    public static boolean isSingleSplitBill(DynamicObject workHoursBill) {
        // The key is turned into a string so that it can be compared with the stored text id.
        return StringUtils.equals(workHoursBill.getString("oribillid"), String.valueOf(workHoursBill.getPkValue()));
    }

    /**
     * 原始单的所有拆分单（oribillid 为原始单主键），按主键.
     */
    public static Map<Object, DynamicObject> getSplitBills(String oriBillId, String appId) {
        QFilter oriBillFilter = new QFilter("oribillid", "=", oriBillId);
        return BusinessDataServiceHelper.loadFromCache(MetaDataUtil.getEntityId(appId, "workhours_bill"),
                new QFilter[]{oriBillFilter});
    }

    /**
     * 当前用户在某任务某天的工时记录，没有时为 null.
     */
    public static DynamicObject getWorkhoursObj(Date workDate, DynamicObject task, String appId) {
        // The creator is always the user of the current request, so this cannot look up another
        // person's records.
        QFilter creatorFilter = new QFilter("creator", "=", RequestContext.get().getUserId());
        QFilter taskFilter = new QFilter("task", "=", task.getPkValue());
        // The date is matched exactly, so callers should pass a midnight date, as canSubmit does.
        QFilter workDateFilter = new QFilter("workdate", "=", workDate);
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(appId, "workhours"),
                "creator,task,workdate,status,actualhour,effectivehour",
                new QFilter[]{creatorFilter, taskFilter, workDateFilter});
    }

    /**
     * 工时行可提交：该周七天中有一天的工时记录为暂存且实际或有效工时大于 0.
     *
     * @param row       工时行（含 task）
     * @param weekStart 所在周的任一日期，第 1 天为该周周日
     */
    public static boolean canSubmit(DynamicObject row, Date weekStart, String appId) {
        DynamicObject task = row.getDynamicObject("task");
        // For example, with a Wednesday as input, the loop covers the Sunday before it through the
        // following Saturday.
        Date sunday = DateUtil.getThisWeekSunDay(weekStart);
        for (int i = 1; i <= 7; i++) {
            // Adding i - 1 days gives day 1 as Sunday and day 7 as Saturday; the format and parse
            // round trip drops any time of day.
            Date workDate = DateUtil.parseShortDate(DateUtil.formatShortDate(DateUtils.addDays(sunday, i - 1)));
            // Up to seven queries are made, one for each day.
            DynamicObject workHours = getWorkhoursObj(workDate, task, appId);
            // Records that do not exist or are not temp-saved never make a row submittable.
            if (workHours == null || !StringUtils.equals(StatusEnum.TEMPSAVE.getValue(), workHours.getString("status"))) {
                continue;
            }
            if (workHours.getBigDecimal("actualhour").compareTo(BigDecimal.ZERO) > 0
                    || workHours.getBigDecimal("effectivehour").compareTo(BigDecimal.ZERO) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 用户是否为部门负责人：bos_user 的分录 entryentity 中有一行 dpt 为该部门且 isincharge 为真.
     */
    public boolean isDeptManager(DynamicObject dept, String userId) {
        // Only the department rows of the user are loaded.
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity.dpt,entryentity.isincharge",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (user == null) {
            return false;
        }
        // Both keys are compared as strings, so numeric and text forms of the same id still match.
        String deptId = String.valueOf(dept.getPkValue());
        DynamicObjectCollection entries = user.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            DynamicObject dpt = entry.getDynamicObject("dpt");
            // A row counts only when its department matches and that same row has the in-charge
            // flag set.
            if (dpt != null && StringUtils.equals(deptId, String.valueOf(dpt.getPkValue())) && entry.getBoolean("isincharge")) {
                return true;
            }
        }
        return false;
    }
}
