/*
 * Counts working days between two dates. It loads the work calendar owned by a project or an
 * organisation and subtracts the non-working days registered in it from the plain day difference.
 * The three public methods differ only in the owner field they filter on and in what happens when
 * no calendar is found.
 */
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * 按工作日历计算任务天数.
 * 工作日历（appId_workcalendar）以 org 或 project 指定所属，分录 entryentity 的 date 为非工作日.
 * 天数 = 结束日期减开始日期的自然日差，再减去其间的非工作日；
 * 非工作日按区间 (开始, 结束] 计，即不含开始日、含结束日（结束早于开始时按 (结束, 开始] 计并取负）.
 */
public class TaskUtil {

    /**
     * Only the owner fields and the dates of the entry rows are loaded.
     */
    private static final String CALENDAR_SELECTOR = "org,project,entryentity.date";

    private TaskUtil() {
    }

    /**
     * 按项目的工作日历计算天数，项目无日历时为自然日差.
     */
    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Date start, Date end, String appId) {
        // A null calendar falls through to countDays, which then returns the plain day difference.
        DynamicObject calendar = loadCalendar("project", projectId, appId);
        return countDays(calendar, start, end);
    }

    /**
     * 按组织的工作日历计算天数，组织无日历时抛出 KDBizException.
     */
    public static BigDecimal getDaysBetweenTwoDateByOrg(Object orgId, Date start, Date end, String appId) {
        DynamicObject calendar = loadCalendar("org", orgId, appId);
        // Unlike the other two entry points, a missing calendar is an error here instead of a
        // fallback.
        if (calendar == null) {
            throw new KDBizException(ResManager.loadKDString("当前组织未设置工作日历。", "TaskUtil_1", "pccs-placs-business", new Object[0]));
        }
        return countDays(calendar, start, end);
    }

    /**
     * 按组织的工作日历计算天数，组织无日历时为自然日差.
     */
    public static BigDecimal getAbsDurationByOrgId(Object orgId, Date start, Date end, String appId) {
        DynamicObject calendar = loadCalendar("org", orgId, appId);
        return countDays(calendar, start, end);
    }

    protected static DynamicObject loadCalendar(String ownerField, Object ownerId, String appId) {
        QFilter ownerFilter = new QFilter(ownerField, "=", ownerId);
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(appId, "workcalendar"),
                CALENDAR_SELECTOR, new QFilter[]{ownerFilter});
    }

    /**
     * 自然日差减去 (开始, 结束] 内的非工作日；calendar 为空时即自然日差.
     */
    protected static BigDecimal countDays(DynamicObject calendar, Date start, Date end) {
        long days = DateUtil.getDaysBetweenTwoDate(start, end);
        // A difference of zero returns 0 without reading any calendar rows.
        if (calendar == null || days == 0) {
            return BigDecimal.valueOf(days);
        }
        // The two dates are put in order so a single range test works for both directions.
        Date from = days > 0 ? start : end;
        Date to = days > 0 ? end : start;
        // 同一天登记多次只算一次
        Set<String> offDays = new HashSet<>();
        DynamicObjectCollection rows = calendar.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            Date offDay = row.getDate("date");
            // For example, from the 1st to the 5th (days = 4) with off days on the 1st, 3rd and
            // 5th, the 1st is excluded and the other two count, giving 4 - 2 = 2. Swapping the
            // dates gives -2.
            if (offDay != null && DateUtil.compareByDay(offDay, from) > 0 && DateUtil.compareByDay(offDay, to) <= 0) {
                // Days are keyed by their yyyy-MM-dd text, so two rows on the same day at
                // different times count once.
                offDays.add(DateUtil.formatShortDate(offDay));
            }
        }
        // The range holds |days| days and each one counts at most once, so the result is never
        // negative before the sign is restored.
        long workDays = Math.abs(days) - offDays.size();
        return BigDecimal.valueOf(days > 0 ? workDays : -workDays);
    }
}
