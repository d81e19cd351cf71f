/*
 * Reacts to the delete, submit, audit and cancel operations on work-hours bills at the end of the
 * operation transaction, and keeps split bills, their original bill and the linked per-day
 * work-hours records in step. On submit, a bill that WorkHoursUtils.isSourceBill accepts has its
 * task rows grouped by project and department category. One group keeps the bill and tags it with
 * its own id as oribillid, while several groups each become a new bill that points back through
 * oribillid and is then submitted. The workhours_billmap rows tie a bill id to work-hours records;
 * synWorkHoursStatus pushes a status through them and delWorkHoursBillMap drops them. Audit and
 * cancel on a source cascade down to its splits, and on a split they roll up to the original once
 * every sibling agrees.
 */
package kd.pccs.placs.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.WorkHoursUtils;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.WorkHoursGroupEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.opplugin.base.BaseOp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Every entity touched here is resolved through MetaDataUtil.getEntityId from getAppId() plus a
 * short name: workhours_bill, workhours_billmap, task, workhours and deptplan.
 */
public class WorkHoursStatusOp extends BaseOp {
    private static final Log logger = LogFactory.getLog(WorkHoursStatusOp.class);

    /**
     * Operation keys matched in endOperationTransaction; SUBMIT_OP, AUDIT_OP and CANCEL_OP are
     * also passed to OperationServiceHelper to run the same operation on split bills.
     */
    private static final String SUBMIT_OP = "submit";
    private static final String AUDIT_OP = "audit";
    private static final String DEL_OP = "delete";

    private static final String CANCEL_OP = "cancel";


    /**
     * The billstatus written on cancel, and the value compared against when deciding whether a
     * bill or all of its siblings are already cancelled.
     */
    private static final String CANCEL_STATUS = "F";

    /**
     * Adds the fields that later steps read from the operation's entities, such as the seven
     * day_N_actual and day_N_effective values, the sums, majortype and completionstatus copied
     * into split rows, so these values are present on the loaded data.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("oribillid");
        e.getFieldKeys().add("workhoursstarttime");
        e.getFieldKeys().add("taskworkhours");
        e.getFieldKeys().add("task");
        e.getFieldKeys().add("owner");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("depart");
        e.getFieldKeys().add("task");
        e.getFieldKeys().add("majortype");
        e.getFieldKeys().add("completionstatus");
        e.getFieldKeys().add("day_1_effective");
        e.getFieldKeys().add("day_1_actual");
        e.getFieldKeys().add("day_2_actual");
        e.getFieldKeys().add("day_2_effective");
        e.getFieldKeys().add("day_3_actual");
        e.getFieldKeys().add("day_3_effective");
        e.getFieldKeys().add("day_4_actual");
        e.getFieldKeys().add("day_4_effective");
        e.getFieldKeys().add("day_5_actual");
        e.getFieldKeys().add("day_5_effective");
        e.getFieldKeys().add("day_6_actual");
        e.getFieldKeys().add("day_6_effective");
        e.getFieldKeys().add("day_7_actual");
        e.getFieldKeys().add("day_7_effective");
        e.getFieldKeys().add("daysum_actual");
        e.getFieldKeys().add("daysum_effective");
        e.getFieldKeys().add("workhoursstarttime");

    }

    /**
     * Adds a WorkHoursBillValidtor built with this app's id, ahead of the transaction work done
     * below.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WorkHoursBillValidtor(getAppId()));
    }

    /**
     * Handles each entity of the operation in turn. On a non-source cancel, synWorkHoursStatus
     * must run before delWorkHoursBillMap, because it finds the work-hours records through the
     * very map rows that the delete removes.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case DEL_OP:
                for (DynamicObject dataEntity : dataEntities) {
                    delWorkHoursBillMap(dataEntity);
                }
                break;
            case SUBMIT_OP:
                for (DynamicObject dataEntity : dataEntities) {
                    // A source bill can be split. Any other bill is already a product of splitting
                    // and only passes its submitted state on to its linked work-hours records.
                    if (WorkHoursUtils.isSourceBill(dataEntity)) {
                        splitAndSubmitWorkHoursBill(dataEntity);
                    } else {
                        //非源单，只需要同步工时汇总的状态为已提交
                        synWorkHoursStatus(dataEntity, StatusEnum.UNCHECKED.getValue());
                    }
                }
                break;
            case AUDIT_OP:
                for (DynamicObject dataEntity : dataEntities) {
                    if (WorkHoursUtils.isSourceBill(dataEntity)) {
                        doAuditOpSplitBills(dataEntity);
                    } else if (WorkHoursUtils.isSingleSplitBill(dataEntity)) {
                        //单分支拆单，只需要同步工时汇总的状态为已审核
                        synWorkHoursStatus(dataEntity, StatusEnum.CHECKED.getValue());
                    } else {
                        // A split from a multi-group source also checks whether all of its
                        // siblings are now checked, so that the original bill can be promoted to
                        // checked.
                        synWorkHoursStatus(dataEntity, StatusEnum.CHECKED.getValue());
                        synOriWorkHoursBillChechdStatus(dataEntity);
                    }

                }
                break;
            case CANCEL_OP:
                for (DynamicObject dataEntity : dataEntities) {
                    if (WorkHoursUtils.isSourceBill(dataEntity)) {
                        doCancelOpSplitBill(dataEntity);
                        // The splits are cancelled first. Any failure throws out of
                        // doCancelOpSplitBill, so the source bill is not marked cancelled and its
                        // map rows stay in place.
                        synWorkHoursBillStatus(dataEntity, CANCEL_STATUS);
                        delWorkHoursBillMap(dataEntity);
                    } else {
                        // A non-source bill is marked cancelled first. The sibling check in
                        // synOriWorkHoursBillCancelStatus leaves this bill out, so the order does
                        // not affect that result.
                        synWorkHoursBillStatus(dataEntity, CANCEL_STATUS);
                        //工时汇总退回暂存
                        synWorkHoursStatus(dataEntity, StatusEnum.TEMPSAVE.getValue());
                        delWorkHoursBillMap(dataEntity);
                        //若原监督表下的所有拆单均为作废状态，则回写原单为作废状态
                        synOriWorkHoursBillCancelStatus(dataEntity);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 同步已作废源单
     */
    protected void synOriWorkHoursBillCancelStatus(DynamicObject workHoursBillObj) {
        // Without an oribillid there is no original to update.
        if (StringUtils.isBlank(workHoursBillObj.getString("oribillid"))) {
            return;
        }
        // The current bill is left out, since the caller has just set it to cancelled. If there
        // are no siblings, allCancel stays true and the original is cancelled.
        Map<Object, DynamicObject> otherSplitBills = getSplitBillsExclude(workHoursBillObj.getString("oribillid"), workHoursBillObj.getPkValue());
        boolean allCancel = true;
        for (Map.Entry<Object, DynamicObject> entry : otherSplitBills.entrySet()) {
            DynamicObject splitWorkHoursBillObj = entry.getValue();
            String billStatus = splitWorkHoursBillObj.getString("billstatus");
            if (!StringUtils.equals(CANCEL_STATUS, billStatus)) {
                allCancel = false;
                break;
            }
        }
        if (allCancel) {
            // The original is looked up by the numeric form of oribillid. If no bill matches, the
            // method ends without changing anything.
            DynamicObject oriWorkHoursBill = getWorkHoursBill(workHoursBillObj.getLong("oribillid"));
            if (oriWorkHoursBill == null) {
                return;
            }
            String oriBillStatus = oriWorkHoursBill.getString("billstatus");
            // The original is written only when its status actually changes, which avoids a
            // redundant update.
            if (!StringUtils.equals(CANCEL_STATUS, oriBillStatus)) {
                oriWorkHoursBill.set("billstatus", CANCEL_STATUS);
                SaveServiceHelper.update(oriWorkHoursBill);
            }
        }
    }

    /**
     * 作废拆单
     */
    protected void doCancelOpSplitBill(DynamicObject oriWorkHoursBillObj) {
        // Looks up every bill whose oribillid equals the source's pk in string form. Each one not
        // yet cancelled goes through the platform cancel operation on its own.
        Map<Object, DynamicObject> splitBills = getSplitBills(oriWorkHoursBillObj.getPkValue().toString());
        if (splitBills == null || splitBills.size() == 0) {
            return;
        }
        for (Map.Entry<Object, DynamicObject> entry : splitBills.entrySet()) {
            DynamicObject workHoursBill = entry.getValue();
            // Already cancelled splits are skipped. A split that cannot be cancelled fails the
            // cancel of its source.
            if (StringUtils.equals(CANCEL_STATUS, workHoursBill.getString("billstatus"))) {
                continue;
            }
            // Each split is passed as a loaded object with a fresh OperateOption, so it runs
            // through the cancel operation's own validation and plugins for the workhours_bill
            // entity.
            OperationResult cancelResult = OperationServiceHelper.executeOperate(CANCEL_OP,
                    MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"),
                    new DynamicObject[]{workHoursBill},
                    OperateOption.create());
            if (!cancelResult.isSuccess()) {
                // The message names the billno of the split that failed. Throwing here aborts the
                // source's cancel.
                throw new KDBizException(String.format(ResManager.loadKDString("拆分单[%s]取消失败，原始单不能取消。", "WorkHoursStatusOp_1", "pccs-placs-opplugin", new Object[0]), workHoursBill.getString("billno")));
            }
        }
    }

    /**
     * Sets billstatus and saves the entity at once. The cancel branches use this with
     * CANCEL_STATUS.
     */
    protected void synWorkHoursBillStatus(DynamicObject workHoursBillObj, String status) {
        workHoursBillObj.set("billstatus", status);
        SaveServiceHelper.update(workHoursBillObj);
    }

    protected void synOriWorkHoursBillChechdStatus(DynamicObject workHoursBillObj) {
        // A bill with no oribillid has no original to promote.
        if (StringUtils.isBlank(workHoursBillObj.getString("oribillid"))) {
            return;
        }
        // The current bill is left out because it was just synced to checked, so only its siblings
        // decide. With no siblings allChecked stays true and the original bill becomes checked.
        Map<Object, DynamicObject> otherSplitBills = getSplitBillsExclude(workHoursBillObj.getString("oribillid"), workHoursBillObj.getPkValue());
        boolean allChecked = true;
        for (Map.Entry<Object, DynamicObject> entry : otherSplitBills.entrySet()) {
            DynamicObject splitWorkHoursBillObj = entry.getValue();
            String billStatus = splitWorkHoursBillObj.getString("billstatus");
            if (!StringUtils.equals(StatusEnum.CHECKED.getValue(), billStatus)) {
                allChecked = false;
                break;
            }
        }
        if (allChecked) {
            // Promotion follows the same path as the cancel roll-up: load the original by its
            // numeric id, skip if it is missing, and write only on a change.
            DynamicObject oriWorkHoursBill = getWorkHoursBill(workHoursBillObj.getLong("oribillid"));
            if (oriWorkHoursBill == null) {
                return;
            }
            String oriBillStatus = oriWorkHoursBill.getString("billstatus");
            if (!StringUtils.equals(StatusEnum.CHECKED.getValue(), oriBillStatus)) {
                oriWorkHoursBill.set("billstatus", StatusEnum.CHECKED.getValue());
                SaveServiceHelper.update(oriWorkHoursBill);
            }
        }
    }

    /**
     * Audits every split of the source that is not already checked, passing the split's pk to the
     * audit operation.
     */
    protected void doAuditOpSplitBills(DynamicObject oriWorkHoursBill) {
        Map<Object, DynamicObject> splitBills = getSplitBills(oriWorkHoursBill.getPkValue().toString());
        if (splitBills == null || splitBills.size() == 0) {
            return;
        }
        for (Map.Entry<Object, DynamicObject> entry : splitBills.entrySet()) {
            DynamicObject workHoursBill = entry.getValue();
            if (StringUtils.equals(StatusEnum.CHECKED.getValue(), workHoursBill.getString("billstatus"))) {
                continue;
            }
            // The OperationResult is not read here. The source's audit therefore continues
            // whatever each split's audit returns, unlike the cancel path, which throws.
            OperationServiceHelper.executeOperate(AUDIT_OP,
                    MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"),
                    new Object[]{workHoursBill.getPkValue()},
                    OperateOption.create());
        }
    }

    /**
     * Returns the bills whose oribillid matches, keyed by pk. A single-group bill stores its own
     * id as oribillid, so a query with that id returns the bill itself.
     */
    protected Map<Object, DynamicObject> getSplitBills(String oriBillID) {
        QFilter oriBillFilter = new QFilter("oribillid", "=", oriBillID);
        return BusinessDataServiceHelper.loadFromCache(MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"),
                new QFilter[]{oriBillFilter});
    }

    /**
     * 排除具体某个ID的拆单信息
     */
    protected Map<Object, DynamicObject> getSplitBillsExclude(Object oriBillID, Object excludeID) {
        // The two filters apply together, so the result holds the bill's siblings: the same
        // original, but not the excluded id.
        QFilter oriBillFilter = new QFilter("oribillid", "=", oriBillID);
        QFilter excludeFilter = new QFilter("id", "<>", excludeID);
        return BusinessDataServiceHelper.loadFromCache(MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"),
                new QFilter[]{oriBillFilter, excludeFilter});
    }

    /**
     * Loads one workhours_bill by id. Callers treat a null result as "no such bill".
     */
    protected DynamicObject getWorkHoursBill(Object ID) {
        QFilter idFilter = new QFilter("id", "=", ID);
        return BusinessDataServiceHelper.loadSingleFromCache(MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"),
                new QFilter[]{idFilter});

    }

    /**
     * Groups the rows with spiltWorkHoursBill and may regroup subtasks. One remaining group keeps
     * the source bill; more than one produces a new submitted bill per group.
     */
    protected void splitAndSubmitWorkHoursBill(DynamicObject dataEntity) {
        DynamicObjectCollection taskWorkHoursObjs = dataEntity.getDynamicObjectCollection("taskworkhours");
        if (CollectionUtils.isEmpty(taskWorkHoursObjs)) {
            return;
        }
        Map<String, List<DynamicObject>> spiltWorkHoursBillsMap = spiltWorkHoursBill(taskWorkHoursObjs);
        if (spiltWorkHoursBillsMap == null || spiltWorkHoursBillsMap.size() == 0) {
            logger.info(String.format("拆分单为空，不需要继续做后续处理,单据为:%s", dataEntity.get("billno")));
            return;
        }
        //处理拆单后的子单复写到生成的父单上
        if (spiltWorkHoursBillsMap.size() > 1) {
            // Subtask rows are merged only when there are several groups. This can empty groups
            // and shrink the map. For example, two groups where one holds only subtasks of the
            // other's task become one, so the size check below follows the single-group path.
            handerSubTask(spiltWorkHoursBillsMap, taskWorkHoursObjs);
        }
        if (spiltWorkHoursBillsMap.size() == 1) {//单分支,不拆单
            String groupKey = spiltWorkHoursBillsMap.entrySet().iterator().next().getKey();

            // Order matters here. The tags are set first, then map rows are created for the bill's
            // pk, then synWorkHoursStatus finds the work-hours records through those new rows, and
            // finally the source is saved.
            updateSingleOriBill(dataEntity, groupKey);
            generateWorkHoursBillMap(dataEntity);
            synWorkHoursStatus(dataEntity, StatusEnum.UNCHECKED.getValue());
            SaveServiceHelper.update(dataEntity);
        } else {
            // seqNo becomes the billno suffix. A source WH001 with three non-empty groups gives
            // WH001-1, WH001-2 and WH001-3, numbered in the map's iteration order.
            int seqNo = 1;
            for (Map.Entry<String, List<DynamicObject>> entry : spiltWorkHoursBillsMap.entrySet()) {
                String groupKey = entry.getKey();
                List<DynamicObject> spiltWorkHoursBillEntrys = entry.getValue();
                // An empty group is skipped without using up a sequence number, so the suffixes
                // stay consecutive.
                if (CollectionUtils.isEmpty(spiltWorkHoursBillEntrys)) {
                    continue;
                }
                handlerSplitWorkHoursBill(dataEntity, groupKey, spiltWorkHoursBillEntrys, seqNo);
                ++seqNo;
            }
        }

    }

    /**
     * 将子任务的工时明细归并到父任务所在的分组中
     */
    protected void handerSubTask(Map<String, List<DynamicObject>> spiltWorkHoursBillsMap, DynamicObjectCollection taskWorkHoursObjs) {
        // subMaps collects, for each group key, the subtask rows found under that group's tasks.
        // subList gathers them all so they can be removed everywhere.
        Map<String, List<DynamicObject>> subMaps = new HashMap<>(spiltWorkHoursBillsMap.size());
        List<DynamicObject> subList = new ArrayList<>(taskWorkHoursObjs.size());
        //找出父单据下属的子单据
        for (Map.Entry<String, List<DynamicObject>> entry : spiltWorkHoursBillsMap.entrySet()) {
            String groupKey = entry.getKey();
            List<DynamicObject> spiltWorkHoursBillEntrys = entry.getValue();
            if (CollectionUtils.isEmpty(spiltWorkHoursBillEntrys)) {
                continue;
            }
            // Only transaction and project-department groups look for subtask rows.
            // Project-without-department and person groups still lose any rows that another group
            // claims as subtasks.
            if (!groupKey.startsWith(WorkHoursGroupEnum.GROUP_TRANSACTION.getValue())
                    && !groupKey.startsWith(WorkHoursGroupEnum.GROUP_PROJECT_DEPT.getValue())) {
                //非 交易类型与项目-部门类型，不向下扩散
                continue;
            }
            List<DynamicObject> subSpiltWorkHoursBillEntrys = getSubSpiltWorkHoursBillEntrys(spiltWorkHoursBillEntrys, taskWorkHoursObjs);
            if (CollectionUtils.isNotEmpty(subSpiltWorkHoursBillEntrys)) {
                subMaps.put(groupKey, subSpiltWorkHoursBillEntrys);
                subList.addAll(subSpiltWorkHoursBillEntrys);
            }
        }
        if (CollectionUtils.isEmpty(subList)) {
            return;
        }

        // These are the pks of every task claimed as a subtask. Rows whose task pk is in this list
        // are removed from whichever group currently holds them.
        List<Object> subTaskIds = subList.stream().map(o -> {
            DynamicObject taskObj = o.getDynamicObject("task");
            return taskObj.getPkValue();
        }).collect(Collectors.toList());

        //从父单据中剔除子任务
        for (Map.Entry<String, List<DynamicObject>> entry : spiltWorkHoursBillsMap.entrySet()) {
            String groupKey = entry.getKey();
            List<DynamicObject> spiltWorkHoursBillEntrys = entry.getValue();
            List<DynamicObject> keepList = spiltWorkHoursBillEntrys.stream().filter(o -> {
                DynamicObject taskObj = o.getDynamicObject("task");
                return !subTaskIds.contains(taskObj.getPkValue());
            }).collect(Collectors.toList());
            // The key being put already exists in the map, so replacing its value while iterating
            // the entry set does not change the map's structure.
            spiltWorkHoursBillsMap.put(groupKey, keepList);
        }

        //把子任务添加到父任务监督表中
        for (Map.Entry<String, List<DynamicObject>> entry : spiltWorkHoursBillsMap.entrySet()) {
            String groupKey = entry.getKey();
            if (!groupKey.startsWith(WorkHoursGroupEnum.GROUP_TRANSACTION.getValue())
                    && !groupKey.startsWith(WorkHoursGroupEnum.GROUP_PROJECT_DEPT.getValue())) {
                //非 交易类型与项目-部门类型，不向下扩散
                continue;
            }
            List<DynamicObject> spiltWorkHoursBillEntrys = entry.getValue();
            // A group emptied by the removal step gets its claimed subtask rows back here, so a
            // parent group keeps its own rows plus the subtask rows under its tasks.
            spiltWorkHoursBillEntrys = spiltWorkHoursBillEntrys == null ? new ArrayList<>() : spiltWorkHoursBillEntrys;
            List<DynamicObject> subs = subMaps.get(groupKey);
            if (CollectionUtils.isNotEmpty(subs)) {
                spiltWorkHoursBillEntrys.addAll(subs);
            }
            spiltWorkHoursBillsMap.put(groupKey, spiltWorkHoursBillEntrys);
        }
        //移除空项
        for (Iterator<Map.Entry<String, List<DynamicObject>>> it = spiltWorkHoursBillsMap.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<String, List<DynamicObject>> next = it.next();
            List<DynamicObject> spiltWorkHoursBillEntrys = next.getValue();
            if (CollectionUtils.isEmpty(spiltWorkHoursBillEntrys)) {
                it.remove();
            }
        }

    }

    /**
     * 获取父任务明细下属的子任务明细
     */
    protected List<DynamicObject> getSubSpiltWorkHoursBillEntrys(List<DynamicObject> spiltWorkHoursBillEntrys,
                                                                 DynamicObjectCollection oriTaskWorkHoursObjs) {
        // For each row's task, finds the real subtasks and then picks the rows of the whole source
        // bill whose task is one of them. Matches can come from any group, not only the one being
        // scanned.
        List<DynamicObject> subList = new ArrayList<>();
        for (DynamicObject item : spiltWorkHoursBillEntrys) {
            DynamicObject taskObj = item.getDynamicObject("task");
            // The row's task is reloaded by pk from the task entity before its related tasks are
            // queried.
            taskObj = BusinessDataServiceHelper.loadSingleFromCache(taskObj.getPkValue(),
                    MetaDataUtil.getEntityId(this.getAppId(), "task"));
            List<DynamicObject> subTaskObjs = getRealSubTaskObjs(taskObj);
            if (CollectionUtils.isEmpty(subTaskObjs)) {
                continue;
            }
            List<Object> subTaskObjIds = subTaskObjs
                    .stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            List<DynamicObject> subs = oriTaskWorkHoursObjs.stream()
                    .filter(obj -> {
                        DynamicObject taskObj2 = obj.getDynamicObject("task");
                        return subTaskObjIds.contains(taskObj2.getPkValue());
                    }).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(subs)) {
                subList.addAll(subs);
            }
        }
        return subList;
    }

    /**
     * 获取真实子的任务
     */
    protected List<DynamicObject> getRealSubTaskObjs(DynamicObject taskObj) {
        //判断是否存在原任务
        DynamicObject oriTaskObj = getOriTaskObj(taskObj);
        // If some task's relationtask points at this one, that task's children are used. Otherwise
        // the children of this task itself are used.
        if (oriTaskObj == null) {
            oriTaskObj = taskObj;
        }
        List<DynamicObject> subTaskObjs = getSubTaskObjs(oriTaskObj);
        if (CollectionUtils.isEmpty(subTaskObjs)) {
            // Returns null rather than an empty list. The callers test the result with
            // CollectionUtils.isEmpty, which accepts null.
            return null;
        }
        //找出子任务对应的最新任务
        return getSourceLatestTaskObjs(subTaskObjs);
    }


    /**
     * 找出子任务对应的最新任务
     */
    protected List<DynamicObject> getSourceLatestTaskObjs(List<DynamicObject> subTaskObjs) {
        // Each child that is not flagged islatest is replaced by the task that has it as
        // sourcetask and is flagged latest. Children already flagged latest are kept as they are.
        List<DynamicObject> finalTaskObjs = new ArrayList<>(subTaskObjs.size());
        for (DynamicObject taskObj : subTaskObjs) {
            boolean isLatest = taskObj.getBoolean("islatest");
            if (!isLatest) {
                DynamicObject latestTaskObj = getLatestTaskObj(taskObj);
                finalTaskObjs.add(latestTaskObj);
            } else {
                finalTaskObjs.add(taskObj);
            }
        }
        return finalTaskObjs;
    }

    protected DynamicObject getLatestTaskObj(DynamicObject taskObj) {
        // Both filters apply together: the task derived from this one that is the latest, with
        // islatest equal to DefaultEnum.YES.
        QFilter sourceTaskFilter = new QFilter("sourcetask", "=", taskObj.getPkValue());
        QFilter isLatestFilter = new QFilter("islatest", "=", DefaultEnum.YES.getValue());
        return BusinessDataServiceHelper.loadSingleFromCache(MetaDataUtil.getEntityId(this.getAppId(), "task"),
                new QFilter[]{sourceTaskFilter, isLatestFilter});
    }

    protected List<DynamicObject> getSubTaskObjs(DynamicObject taskObj) {
        // Children are the tasks whose parent is this task and whose plan type is DEPTFENJIEPLAN.
        // The method returns null when none are found.
        QFilter parentFilter = new QFilter("parent", "=", taskObj.getPkValue());
        QFilter planTypeFilter = new QFilter("belongplantype.plantype", "=", PlanTypeEnum.DEPTFENJIEPLAN.getValue());
        Map<Object, DynamicObject> subTaskObjMap =
                BusinessDataServiceHelper.loadFromCache(MetaDataUtil.getEntityId(this.getAppId(), "task"),
                        new QFilter[]{parentFilter, planTypeFilter});
        if (subTaskObjMap == null || subTaskObjMap.size() == 0) {
            return null;
        }
        return subTaskObjMap.values().stream().collect(Collectors.toList());
    }

    //获取原任务
    private DynamicObject getOriTaskObj(DynamicObject relationTaskObj) {
        // Finds the task whose relationtask field references the given task. The caller falls back
        // to the given task when this returns null.
        QFilter relationTaskFilter = new QFilter("relationtask", "=", relationTaskObj.getPkValue());
        return BusinessDataServiceHelper.loadSingleFromCache(
                MetaDataUtil.getEntityId(this.getAppId(), "task"),
                new QFilter[]{relationTaskFilter});
    }


    protected void updateSingleOriBill(DynamicObject dataEntity, String groupKey) {
        // The bill records its own id as oribillid. This makes getSplitBills on its pk find the
        // bill itself.
        dataEntity.set("oribillid", dataEntity.get("id"));
        DynamicObjectCollection workHoursBillEntrys = dataEntity.getDynamicObjectCollection("taskworkhours");
        if (CollectionUtils.isEmpty(workHoursBillEntrys)) {
            return;
        }

        // The first row's task stands for the whole bill. depart comes from that task's
        // responsibledept in every case, and project is set by the group prefix; a transaction
        // prefix leaves project as it was loaded.
        DynamicObject taskObj = workHoursBillEntrys.get(0).getDynamicObject("task");
        taskObj = BusinessDataServiceHelper.loadSingleFromCache(taskObj.getPkValue(),
                MetaDataUtil.getEntityId(this.getAppId(), "task"));
        DynamicObject projectObj = taskObj.getDynamicObject("project");
        DynamicObject responsibleDeptObj = taskObj.getDynamicObject("responsibledept");
        dataEntity.set("depart", responsibleDeptObj);
        //判定单据类型
        if (groupKey.startsWith(WorkHoursGroupEnum.GROUP_PROJECT_NODEPT.getValue())) {//有项目无部门
            dataEntity.set("project", projectObj);
        } else if (groupKey.startsWith(WorkHoursGroupEnum.GROUP_PROJECT_DEPT.getValue())) {//有项目有部门
            dataEntity.set("project", projectObj);
        } else if (groupKey.startsWith(WorkHoursGroupEnum.GROUP_PERSON.getValue())) {//个人单据
            dataEntity.set("project", null);
        }
    }


    protected void generateWorkHoursBillMap(DynamicObject dataEntity) {
        List<DynamicObject> workhoursBillMapList = new ArrayList<>();
        // For each row and each of the seven days, the work date is the date
        // DateUtil.getThisWeekSunDay returns for workhoursstarttime plus i-1 days, passed through
        // formatShortDate and parseShortDate.
        Date workhoursstarttime = (Date) dataEntity.get("workhoursstarttime");
        DynamicObjectCollection taskWorkHoursBillEntrys = dataEntity.getDynamicObjectCollection("taskworkhours");
        for (DynamicObject taskWorkHoursBillEntry : taskWorkHoursBillEntrys) {
            DynamicObject task = taskWorkHoursBillEntry.getDynamicObject("task");
            for (int i = 1; i <= 7; i++) {
                Date workdate = DateUtils.addDays(DateUtil.getThisWeekSunDay(workhoursstarttime), i - 1);
                workdate = DateUtil.parseShortDate(DateUtil.formatShortDate(workdate));
                DynamicObject workhoursObj = WorkHoursUtils.getWorkhoursObj(workdate, task, this.getAppId());
                if (workhoursObj == null) {
                    continue;
                }
                // Only work-hours records still in TEMPSAVE status get a map row. Records already
                // in another status stay unlinked from this bill.
                if (!StringUtils.equals(StatusEnum.TEMPSAVE.getValue(), workhoursObj.getString("status"))) {
                    continue;
                }
                DynamicObject workhoursBillMapObj = BusinessDataServiceHelper.
                        newDynamicObject(MetaDataUtil.getEntityId(this.getAppId(), "workhours_billmap"));
                workhoursBillMapObj.set("workhoursbillid", dataEntity.getPkValue());
                workhoursBillMapObj.set("task", task);
                workhoursBillMapObj.set("workhours", workhoursObj);
                workhoursBillMapObj.set("creator", RequestContext.get().getUserId());
                workhoursBillMapObj.set("createtime", TimeServiceHelper.now());
                workhoursBillMapObj.set("modifier", RequestContext.get().getUserId());
                workhoursBillMapObj.set("modifytime", TimeServiceHelper.now());
                workhoursBillMapList.add(workhoursBillMapObj);
            }
        }
        // All rows are saved in one batch. For example, three task rows with a TEMPSAVE record on
        // each of seven days give 21 map rows.
        if (CollectionUtils.isNotEmpty(workhoursBillMapList)) {
            SaveServiceHelper.save(workhoursBillMapList.toArray(new DynamicObject[workhoursBillMapList.size()]));
        }
    }


    protected void handlerSplitWorkHoursBill(DynamicObject oriWorkHoursBillObj, String groupKey, List<DynamicObject> spiltWorkHoursBillEntrys,
                                             int seqNo) {
        if (CollectionUtils.isEmpty(spiltWorkHoursBillEntrys)) {
            return;
        }
        DynamicObject workHoursBillObj = BusinessDataServiceHelper.
                newDynamicObject(MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"));
        // The id is generated before anything is saved, so the map rows built below can reference
        // this bill before it is submitted.
        long workHoursBillObjId = ORM.create().genLongId(MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"));
        workHoursBillObj.set("id", workHoursBillObjId);
        workHoursBillObj.set("oribillid", oriWorkHoursBillObj.get("id"));
        workHoursBillObj.set("billstatus", StatusEnum.TEMPSAVE.getValue());
        // Audit fields and the week start are copied from the source, and the new bill starts in
        // TEMPSAVE before the submit operation runs.
        workHoursBillObj.set("billno", oriWorkHoursBillObj.getString("billno") + "-" + seqNo);
        Date workhoursstarttime = oriWorkHoursBillObj.getDate("workhoursstarttime");
        workHoursBillObj.set("workhoursstarttime", workhoursstarttime);
        workHoursBillObj.set("owner", oriWorkHoursBillObj.get("owner"));
        workHoursBillObj.set("creator", oriWorkHoursBillObj.get("creator"));
        workHoursBillObj.set("createtime", oriWorkHoursBillObj.get("createtime"));
        workHoursBillObj.set("modifier", oriWorkHoursBillObj.get("modifier"));
        workHoursBillObj.set("modifytime", oriWorkHoursBillObj.get("modifytime"));
        DynamicObject taskObj = spiltWorkHoursBillEntrys.get(0).getDynamicObject("task");
        taskObj = BusinessDataServiceHelper.loadSingleFromCache(taskObj.getPkValue(),
                MetaDataUtil.getEntityId(this.getAppId(), "task"));
        // The first row's task decides project and depart for the new bill. The project-department
        // case sets depart from responsibledept, even though the grouping key uses the related
        // deptplan's org.
        if (groupKey.startsWith(WorkHoursGroupEnum.GROUP_PROJECT_NODEPT.getValue())) {//有项目无部门
            DynamicObject projectObj = taskObj.getDynamicObject("project");
            workHoursBillObj.set("project", projectObj);
        } else if (groupKey.startsWith(WorkHoursGroupEnum.GROUP_TRANSACTION.getValue())) {//交易无项目
            DynamicObject responsibleDeptObj = taskObj.getDynamicObject("responsibledept");
            workHoursBillObj.set("depart", responsibleDeptObj);
        } else if (groupKey.startsWith(WorkHoursGroupEnum.GROUP_PROJECT_DEPT.getValue())) {//有项目有部门
            DynamicObject projectObj = taskObj.getDynamicObject("project");
            DynamicObject responsibleDeptObj = taskObj.getDynamicObject("responsibledept");
            workHoursBillObj.set("project", projectObj);
            workHoursBillObj.set("depart", responsibleDeptObj);
        } else if (groupKey.startsWith(WorkHoursGroupEnum.GROUP_PERSON.getValue())) {//个人单据
            workHoursBillObj.set("project", null);
            workHoursBillObj.set("depart", null);
        }
        List<DynamicObject> workhoursBillMapList = new ArrayList<>();
        DynamicObjectCollection workHoursBillEntrys = workHoursBillObj.getDynamicObjectCollection("taskworkhours");
        // Each grouped row is copied field by field into a new entry on the new bill. The source
        // bill's own rows are not removed here.
        spiltWorkHoursBillEntrys.forEach(workHoursBillEntryItemObj -> {
            DynamicObject workHoursBillEntryObj = workHoursBillEntrys.addNew();
            DynamicObject task = workHoursBillEntryItemObj.getDynamicObject("task");
            workHoursBillEntryObj.set("task", task);
            workHoursBillEntryObj.set("completionstatus", workHoursBillEntryItemObj.get("completionstatus"));
            workHoursBillEntryObj.set("majortype", workHoursBillEntryItemObj.get("majortype"));
            for (int i = 1; i <= 7; i++) {
                workHoursBillEntryObj.set("day_" + i + "_actual", workHoursBillEntryItemObj.get("day_" + i + "_actual"));
                workHoursBillEntryObj.set("day_" + i + "_effective", workHoursBillEntryItemObj.get("day_" + i + "_effective"));
                generateWorkHoursMap(workHoursBillObjId, i, workhoursstarttime, task, workhoursBillMapList);
            }
            workHoursBillEntryObj.set("daysum_actual", workHoursBillEntryItemObj.get("daysum_actual"));
            workHoursBillEntryObj.set("daysum_effective", workHoursBillEntryItemObj.get("daysum_effective"));
        });
        // Map rows are saved before the submit runs, so they already exist for anything the submit
        // looks up by workhoursbillid. A failed submit fails the source's submit, which takes the
        // map rows saved here back.
        if (CollectionUtils.isNotEmpty(workhoursBillMapList)) {
            SaveServiceHelper.save(workhoursBillMapList.toArray(new DynamicObject[workhoursBillMapList.size()]));
        }
        // The new bill object is submitted through the platform operation, so the submit runs
        // through the validation and plugins that the operation has for workhours_bill.
        OperationResult submitResult = OperationServiceHelper.executeOperate(SUBMIT_OP,
                MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"),
                new DynamicObject[]{workHoursBillObj},
                OperateOption.create());
        if (!submitResult.isSuccess()) {
            logger.warn(String.format("拆单提交失败,源单为:%s", oriWorkHoursBillObj.get("billno")));
            throw new KDBizException(String.format(ResManager.loadKDString("拆单提交失败,源单为:%s", "WorkHoursStatusOp_2", "pccs-placs-opplugin", new Object[0]), oriWorkHoursBillObj.get("billno")));
        }
    }


    /**
     * Mirrors the inner loop of generateWorkHoursBillMap, but for the pre-generated id of a new
     * bill. It appends the row to the caller's list instead of saving it.
     */
    protected void generateWorkHoursMap(long workHoursBillObjId, int i, Date workhoursstarttime, DynamicObject task,
                                        List<DynamicObject> workhoursBillMapList) {
        // With i equal to 1 the date is the getThisWeekSunDay result itself; with i equal to 7 it
        // is six days later.
        Date workdate = DateUtils.addDays(DateUtil.getThisWeekSunDay(workhoursstarttime), i - 1);
        workdate = DateUtil.parseShortDate(DateUtil.formatShortDate(workdate));
        DynamicObject workhoursObj = WorkHoursUtils.getWorkhoursObj(workdate, task, this.getAppId());
        if (workhoursObj == null) {
            return;
        }
        if (!StringUtils.equals(StatusEnum.TEMPSAVE.getValue(), workhoursObj.getString("status"))) {
            return;
        }
        DynamicObject workhoursBillMapObj = BusinessDataServiceHelper.
                newDynamicObject(MetaDataUtil.getEntityId(this.getAppId(), "workhours_billmap"));

        workhoursBillMapObj.set("workhoursbillid", workHoursBillObjId);
        workhoursBillMapObj.set("task", task);
        workhoursBillMapObj.set("workhours", workhoursObj);
        workhoursBillMapObj.set("creator", RequestContext.get().getUserId());
        workhoursBillMapObj.set("createtime", TimeServiceHelper.now());
        workhoursBillMapObj.set("modifier", RequestContext.get().getUserId());
        workhoursBillMapObj.set("modifytime", TimeServiceHelper.now());
        workhoursBillMapList.add(workhoursBillMapObj);

    }


    /**
     * 拆分工时
     */
    protected Map<String, List<DynamicObject>> spiltWorkHoursBill(DynamicObjectCollection taskWorkHoursObjs) {
        // Keys combine a category value with a counter. Rows with no project department that span
        // projects A and B get keys value0 and value1, while person rows stay under the bare
        // category value. This is why other methods test keys with startsWith.
        Map<String, List<DynamicObject>> spiltWorkHoursBillsMap = new HashMap<>();

        // First pass: each row goes into one of the four categories that generateGroupKey returns.
        Map<String, List<DynamicObject>> groupMap = taskWorkHoursObjs.stream()
                .collect(Collectors.groupingBy(item -> generateGroupKey(item).getValue()));
        //项目无部门
        List<DynamicObject> project_nodept_groups = groupMap.get(WorkHoursGroupEnum.GROUP_PROJECT_NODEPT.getValue());
        if (CollectionUtils.isNotEmpty(project_nodept_groups)) {
            // Within this category, rows are grouped by the pk of their task's project.
            Map<Object, List<DynamicObject>> group1Map = project_nodept_groups.stream()
                    .collect(Collectors.groupingBy(obj -> {
                        DynamicObject taskObj = obj.getDynamicObject("task");
                        taskObj = BusinessDataServiceHelper.loadSingleFromCache(taskObj.getPkValue(),
                                MetaDataUtil.getEntityId(this.getAppId(), "task"));
                        DynamicObject projectObj = taskObj.getDynamicObject("project");
                        return projectObj.getPkValue();
                    }));
            int key1Suffix = 0;
            for (Map.Entry<Object, List<DynamicObject>> entry : group1Map.entrySet()) {
                String key1 = WorkHoursGroupEnum.GROUP_PROJECT_NODEPT.getValue() + key1Suffix;
                spiltWorkHoursBillsMap.put(key1, entry.getValue());
                ++key1Suffix;
            }
        }
        //交易无项目
        List<DynamicObject> transaction_groups = groupMap.get(WorkHoursGroupEnum.GROUP_TRANSACTION.getValue());
        if (CollectionUtils.isNotEmpty(transaction_groups)) {
            // Transaction rows are grouped by the pk of the task's responsibledept.
            Map<Object, List<DynamicObject>> group2Map = transaction_groups.stream()
                    .collect(Collectors.groupingBy(obj -> {
                        DynamicObject taskObj = obj.getDynamicObject("task");
                        taskObj = BusinessDataServiceHelper.loadSingleFromCache(taskObj.getPkValue(),
                                MetaDataUtil.getEntityId(this.getAppId(), "task"));
                        DynamicObject responsibleDeptObj = taskObj.getDynamicObject("responsibledept");
                        return responsibleDeptObj.getPkValue();
                    }));
            int key2Suffix = 0;
            for (Map.Entry<Object, List<DynamicObject>> entry : group2Map.entrySet()) {
                String key2 = WorkHoursGroupEnum.GROUP_TRANSACTION.getValue() + key2Suffix;
                spiltWorkHoursBillsMap.put(key2, entry.getValue());
                ++key2Suffix;
            }
        }
        //项目有部门
        List<DynamicObject> project_dept_groups = groupMap.get(WorkHoursGroupEnum.GROUP_PROJECT_DEPT.getValue());
        if (CollectionUtils.isNotEmpty(project_dept_groups)) {
            // Project-department rows are grouped by the project pk as a string followed by the pk
            // of the org from getRelationtaskDept.
            Map<Object, List<DynamicObject>> group3Map = project_dept_groups.stream()
                    .collect(Collectors.groupingBy(obj -> {
                        DynamicObject taskObj = obj.getDynamicObject("task");
                        taskObj = BusinessDataServiceHelper.loadSingleFromCache(taskObj.getPkValue(),
                                MetaDataUtil.getEntityId(this.getAppId(), "task"));
                        DynamicObject projectObj = taskObj.getDynamicObject("project");
                        DynamicObject relationtaskDeptObj = getRelationtaskDept(taskObj);
                        StringBuilder sb = new StringBuilder();
                        sb.append(projectObj.getPkValue().toString());
                        sb.append(relationtaskDeptObj.getPkValue());
                        return sb.toString();
                    }));
            // The suffix counters follow the iteration order of each inner map, so a group's
            // number depends on that order and not on the order of the rows.
            int key3Suffix = 0;
            for (Map.Entry<Object, List<DynamicObject>> entry : group3Map.entrySet()) {
                String key3 = WorkHoursGroupEnum.GROUP_PROJECT_DEPT.getValue() + key3Suffix;
                spiltWorkHoursBillsMap.put(key3, entry.getValue());
                ++key3Suffix;
            }
        }

        //个人
        List<DynamicObject> person_groups = groupMap.get(WorkHoursGroupEnum.GROUP_PERSON.getValue());
        if (CollectionUtils.isNotEmpty(person_groups)) {
            // All person rows form a single group and are never split further.
            spiltWorkHoursBillsMap.put(WorkHoursGroupEnum.GROUP_PERSON.getValue(), person_groups);
        }

        return spiltWorkHoursBillsMap;
    }


    /**
     * 获取拆分分组的值
     *
     * @param item 工时计划任务明细
     */
    protected WorkHoursGroupEnum generateGroupKey(DynamicObject item) {
        // The task is reloaded by pk to read its project, responsibledept and plan links.
        DynamicObject taskObj = item.getDynamicObject("task");
        taskObj = BusinessDataServiceHelper.loadSingleFromCache(taskObj.getPkValue(),
                MetaDataUtil.getEntityId(this.getAppId(), "task"));
        DynamicObject projectObj = taskObj.getDynamicObject("project");
        DynamicObject responsibleDeptObj = taskObj.getDynamicObject("responsibledept");
        String majortype = item.getString("majortype");
        DynamicObject relationtaskDeptObj = getRelationtaskDept(taskObj);
        // The checks run in order. A project with no related department gives NODEPT. No project,
        // a department, and majortype not equal to PRIVATEPLAN's name gives TRANSACTION. A project
        // with a department gives PROJECT_DEPT. Anything else, such as a task with neither project
        // nor department, becomes PERSON.
        if (projectObj != null && relationtaskDeptObj == null) {//有项目无部门
            return WorkHoursGroupEnum.GROUP_PROJECT_NODEPT;
        } else if (responsibleDeptObj != null && projectObj == null && !StringUtils.equals(PlanTypeEnum.PRIVATEPLAN.getName(), majortype)) {//交易无项目
            return WorkHoursGroupEnum.GROUP_TRANSACTION;
        } else if (projectObj != null && relationtaskDeptObj != null) {//有项目有部门
            return WorkHoursGroupEnum.GROUP_PROJECT_DEPT;
        }
        return WorkHoursGroupEnum.GROUP_PERSON;
    }


    /**
     * Finds the deptplan whose taskentity.relationtask matches a key task and returns its org, or
     * null when there is no such plan.
     */
    protected DynamicObject getRelationtaskDept(DynamicObject taskObj) {
        DynamicObject belongplantypeObj = taskObj.getDynamicObject("belongplantype");
        String plantype = belongplantypeObj != null ? belongplantypeObj.getString("plantype") : null;
        QFilter relationtaskFilter = null;
        // For a DEPTFENJIEPLAN task, the key is the parent task's relationtask, reloaded by id.
        // For any other plan type, the task itself is the key.
        if (StringUtils.equals(PlanTypeEnum.DEPTFENJIEPLAN.getValue(), plantype)) {
            DynamicObject parentTaskObj = taskObj.getDynamicObject("parent");
            DynamicObject relationTaskObj = parentTaskObj.getDynamicObject("relationtask");
            DynamicObject cachedRelationTaskObj = BusinessDataServiceHelper.
                    loadSingleFromCache(MetaDataUtil.getEntityId(this.getAppId(), "task"),
                            new QFilter[]{new QFilter("id", "=", relationTaskObj.getPkValue())});
            relationtaskFilter = new QFilter("taskentity.relationtask", "=", cachedRelationTaskObj.getPkValue());
        } else {
            relationtaskFilter = new QFilter("taskentity.relationtask", "=", taskObj.getPkValue());
        }
        // loadSingle reads the plan directly with the listed fields. Only org is used from the
        // result.
        DynamicObject deptPlanObj = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(),
                "deptplan"), "assigner,billno, billstatus, creator, modifier, auditor, " +
                "auditdate, modifytime, createtime, org, planningcycle, timerange, " +
                "STARTTIME, ENDTIME, name, version, sourceplan, prechangeplan, planstatus,"
                + " planstatus1", new QFilter[]{relationtaskFilter});
        if (deptPlanObj == null) {
            return null;
        }
        return deptPlanObj.getDynamicObject("org");
    }


    /**
     * Loads every map row for the bill's pk in string form. Each linked work-hours record gets the
     * given status, unless its actual and effective hours are both zero, in which case it gets
     * TEMPSAVE.
     */
    protected void synWorkHoursStatus(DynamicObject dataEntity, String status) {
        QFilter workhoursbillidFilter = new QFilter("workhoursbillid", "=",
                String.valueOf(dataEntity.getPkValue()));
        DynamicObject[] workHoursBillMapObjs = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(this.getAppId(), "workhours_billmap"),
                "number, name, status, creator, modifier, enable, createtime, modifytime, " +
                        "masterid, workhoursbillid, workhours, task",
                new QFilter[]{workhoursbillidFilter});
        if (workHoursBillMapObjs == null || workHoursBillMapObjs.length == 0) {
            return;
        }
        List<DynamicObject> workHoursObjs = Stream.of(workHoursBillMapObjs).map(obj -> {
            DynamicObject workHoursObj = obj.getDynamicObject("workhours");
            workHoursObj = BusinessDataServiceHelper.loadSingleFromCache(workHoursObj.getPkValue(),
                    MetaDataUtil.getEntityId(this.getAppId(), "workhours"));
            BigDecimal actualHour = workHoursObj.getBigDecimal("actualhour");
            BigDecimal effectiveHour = workHoursObj.getBigDecimal("effectivehour");
            // For example, an audit with actualhour 0 and effectivehour 0 leaves the record in
            // TEMPSAVE, while actualhour 2.5 gives it the checked status.
            if (actualHour.compareTo(BigDecimal.ZERO) == 0 && effectiveHour.compareTo(BigDecimal.ZERO) == 0) {
                workHoursObj.set("status", StatusEnum.TEMPSAVE.getValue());
            } else {
                workHoursObj.set("status", status);
            }
            return workHoursObj;
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(workHoursObjs)) {
            return;
        }
        // All changed work-hours records are written back in one update call.
        SaveServiceHelper.update(workHoursObjs.toArray(new DynamicObject[workHoursObjs.size()]));
    }

    /**
     * Deletes every map row for the bill's pk in string form. Work-hours statuses are not touched,
     * so callers that need them reset run synWorkHoursStatus before this.
     */
    protected void delWorkHoursBillMap(DynamicObject entity) {
        QFilter workHoursBillFilter = new QFilter("workhoursbillid",  "=", String.valueOf(entity.getPkValue()));
        DeleteServiceHelper.delete(MetaDataUtil.getEntityId(this.getAppId(), "workhours_billmap"),
                new QFilter[]{workHoursBillFilter});
    }


}
