/*
 * Handles the submit, unsubmit and audit operations of a department plan bill whose task entries
 * are mirrored by separate task records. On submit it first rejects result-type tasks that have no
 * result documents, then marks the plan as being checked, rejects child tasks whose dates fall
 * outside their parent's, and moves task completion states forward. Unsubmit returns the plan to
 * creating. On audit, inside the transaction, it retires the pre-change plan version and publishes
 * this one, repoints work hours, relation and meet links from old task ids to the new entries,
 * then copies responsible and cooperating people onto linked task records. After the audit
 * transaction it fills a missing assigner from the auditor and pushes the plan's assigner onto
 * every task record of the plan.
 */
package kd.pccs.placs.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.utils.task.RiskColorUtil;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.opplugin.base.BaseOp;

import org.apache.commons.collections.CollectionUtils;

/**
 * Operation plugin for the department plan. The framework calls onPreparePropertys,
 * onAddValidators, beginOperationTransaction and afterExecuteOperationTransaction for each run,
 * and every helper below works on the DynamicObject array those events hand over.
 */
public class DeptPlanOp extends BaseOp{

    /**
     * Declares the header and task entry fields that the handlers below read or write. A field
     * used later but not listed here may be absent from the operation's data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        // 版本、来源计划、变更前计划和计划状态
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("sourceplan");
        e.getFieldKeys().add("prechangeplan");
        e.getFieldKeys().add("planstatus");
        e.getFieldKeys().add("STARTTIME");
        e.getFieldKeys().add("ENDTIME");
        e.getFieldKeys().add("taskentity");
        e.getFieldKeys().add("relationtask");
        // 是否最新版本
        e.getFieldKeys().add("islatest");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("taskstarttimetx");
        e.getFieldKeys().add("taskendtimetx");
        // 变更前任务
        e.getFieldKeys().add("prechangetask");
        // 任务完成状态
        e.getFieldKeys().add("completionstatus");
        e.getFieldKeys().add("multicooperationperson");
        e.getFieldKeys().add("multicooperationdept");
        e.getFieldKeys().add("respersontx");
        e.getFieldKeys().add("resdepttx");
        e.getFieldKeys().add("tasknametx");
        e.getFieldKeys().add("pid");
        e.getFieldKeys().add("assigner");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("transactiontype");
    }
    
    /**
     * 后端校验入口，添加自定义校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // DeptPlanValidator is added after whatever validators the base class registers, because
        // super is called first.
        e.addValidator(new DeptPlanValidator());
    }
    /**
     * 根据不同的操作进行相对应逻辑处理
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Keys are compared ignoring case, so "Submit" and "AUDIT" take the same branches as their
        // lower-case forms. Any other key does nothing here.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equalsIgnoreCase(operationKey, "submit")) {
            // 判断是否存在成果性质任务无成果文档的情况，如果存在在提交时进行拦截
            this.checkExistResultDocs(dataEntities);
            //提交时更改计划状态为待审核
            for(DynamicObject bill : dataEntities){
                // The status is only set on the in-memory bills at this point. The date check that
                // follows can still stop the operation with an exception.
                bill.set("planstatus", PlanEnum.CHECKING.getValue());
            }
            // Throws KDBizException on the first bad task, which ends the operation before
            // completion states are changed.
            this.verifyTaskDate(dataEntities);
            //更改任务完成状态
            this.updateTaskCompleteStatus(dataEntities);
        } else if (StringUtils.equalsIgnoreCase(operationKey, "unsubmit")) {
            //反提交时更改计划状态为创建中
            for(DynamicObject bill : dataEntities){
                // Unsubmit only resets the plan status. Task completion states set on submit are
                // left as they are.
                bill.set("planstatus", PlanEnum.CREATEING.getValue());
            }
        } else if (StringUtils.equalsIgnoreCase(operationKey, "audit")) {
            //审核时更改计划状态为已下发，任务状态为已审核
            this.onAudit(dataEntities);
            // Links are repointed before SyncData runs. SyncData looks up task records whose
            // relationtask equals each entry's id, so it then also finds records that were moved
            // over from the pre-change task.
            this.updateReference(dataEntities);
            // 同步更新数据
            this.SyncData(dataEntities);
        }
    }
    /**
     * 校验任务的计划开始日期和结束日期，开始日期应晚于上级任务的计划开始日期，结束日期应早于上级任务的计划结束日期
     *
     * @param dataEntities 数据
     */
    protected void verifyTaskDate(DynamicObject[] dataEntities) {
        // Bills whose primary key reads "0" are not checked. For the others, each task entry is
        // checked against its parent entry, found through pid, and against its own dates.
        for (DynamicObject bill : dataEntities) {
            String pkValue = bill.getPkValue().toString();
            if ("0".equals(pkValue)) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("taskentity");
            // Each entry is added to the map before its pid is looked up, so a parent is found
            // only when it sits above the child in entry order. A child listed before its parent
            // skips the parent checks. Example: parent starts on day 10 and child on day 9, so the
            // child is rejected; a child starting on day 10 passes.
            Map<String, DynamicObject> pkId2Task = new HashMap<>(entries.size());
            for (DynamicObject task : entries) {
                pkId2Task.put(task.getPkValue().toString(), task);
                DynamicObject parentTask = pkId2Task.get(task.getString("pid"));
                if (parentTask != null) {
                    Date beginDate = task.getDate("taskstarttimetx");
                    Date parentBeginDate = parentTask.getDate("taskstarttimetx");
                    // The start may equal the parent's start. Only an earlier start is rejected. An
                    // empty date on either side is not compared.
                    if (beginDate != null && parentBeginDate != null && beginDate.compareTo(parentBeginDate) < 0) {
                        String msg = String.format(ResManager.loadKDString("任务名称为%s的计划开始日期应晚于上级任务的计划开始日期，请修改后再提交。", "DeptPlanOp_4", "pccs-placs-opplugin", new Object[0]), task.getString("name"));
                        throw new KDBizException(msg);
                    }
                    // An end later than the parent's end is rejected. An equal end passes, and a
                    // missing date on either side skips the check.
                    Date endDate = task.getDate("taskendtimetx");
                    Date parentEndDate = parentTask.getDate("taskendtimetx");
                    if (endDate != null && parentEndDate != null && endDate.compareTo(parentEndDate) > 0) {
                        String msg = String.format(ResManager.loadKDString("任务名称为%s的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", "DeptPlanOp_5", "pccs-placs-opplugin", new Object[0]), task.getString("name"));
                        throw new KDBizException(msg);
                    }
                }

                // Every entry, with or without a parent, must not end before it starts. Equal
                // start and end pass.
                if (task != null) {
                    Date endDate = task.getDate("taskendtimetx");
                    Date beginDate = task.getDate("taskstarttimetx");
                    if (endDate != null && beginDate != null) {
                        if (endDate.compareTo(beginDate) < 0) {
                            String msg = String.format(ResManager.loadKDString("任务名称为%s的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", "DeptPlanOp_5", "pccs-placs-opplugin", new Object[0]), task.getString("name"));
                            throw new KDBizException(msg);
                        }
                    }
                }
            }
        }
    }
    // 下发后自动填入分配人并同步到任务
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only the audit key does anything here. It runs after the operation's transaction, so the
        // assigner saves below are separate writes.
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // 计划下发后未填分配人时自动填入审核人
        List<DynamicObject> billList = new ArrayList<>(8);
        if ("audit".equals(key)) {
            for (DynamicObject bill : dataEntities) {
                // Only a bill with no assigner and a non-null auditor is changed and saved, so an
                // assigner already set on the plan is never replaced.
                if (bill.getDynamicObject("assigner") == null) {
                    if (bill.getDynamicObject("auditor") != null) {
                        bill.set("assigner", bill.getDynamicObject("auditor"));
                        billList.add(bill);
                    }
                }
            }
            if (billList.size() > 0) {
                SaveServiceHelper.save(billList.toArray(new DynamicObject[billList.size()]));
            }
            // Runs for every audited bill, including those whose assigner was already set, so task
            // records match the plan's assigner after each audit.
            this.updateTaskAssigner(dataEntities);
        }
    }
    
    /**
     * 根据计划中的分配人更新任务中的分配人
     *
     * @param dataEntities 计划数组
     */
    private void updateTaskAssigner(DynamicObject[] dataEntities) {
        // For each plan, loads the task records whose planid equals the plan id, with only the
        // assigner field. It overwrites their assigner with the plan's, null included, and saves
        // them one plan at a time.
        for (DynamicObject bill : dataEntities) {

            DynamicObject assigner = bill.getDynamicObject("assigner");
            List<DynamicObject> taskList = new ArrayList<>(8);

            // The id is read as a string and parsed to Long to match the planid field.
            QFilter planIdFilter = new QFilter("planid", "=", Long.valueOf(bill.getString("id")));
            DynamicObject[] taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "assigner", new QFilter[] { planIdFilter });
            for (DynamicObject task : taskArr) {
                task.set("assigner", assigner);
                taskList.add(task);
            }

            if (taskList.size() > 0) {
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[taskList.size()]));
            }
        }

    }
    protected void changeTaskStatus(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
        // 任务状态更改为待审核
            DynamicObjectCollection taskEntries = bill.getDynamicObjectCollection("taskentity");
            List<Object> taskIds = taskEntries.stream().map((entry) -> entry.getPkValue().toString()).collect(Collectors.toList());
            DynamicObject[] tasks = BusinessDataServiceHelper.load(taskIds.toArray(new Object[taskIds.size()]), MetaDataUtil.getDT(getAppId(), "task"));
            if (tasks == null || tasks.length <= 0) {
                continue;
            }

            for(int i = 0; i < tasks.length; i++) {
                DynamicObject task = tasks[i];
                task.set("status", StatusEnum.UNCHECKED.getValue());
            }

            SaveServiceHelper.save(tasks);
        }

    }

    

    /**
     * Moves not-started entries forward in memory when the plan is submitted; nothing is saved
     * here. Entries that have a relationtask, or any completion status other than unstarted, are
     * left alone.
     */
    protected void updateTaskCompleteStatus(DynamicObject[] dataEntities) {
        Date currentDate = new Date();
        for(DynamicObject plan : dataEntities) {
            DynamicObjectCollection taskEntries = plan.getDynamicObjectCollection("taskentity");
            if (taskEntries != null && !taskEntries.isEmpty()) {
                for(DynamicObject task : taskEntries) {
                    String completeStatus = task.getString("completionstatus");
                    DynamicObject relateTask = task.getDynamicObject("relationtask");
                    int result;
                    // completeStatus is read once before any change. The end-date check below
                    // therefore still runs after the start-date check has switched the entry to
                    // progressing, so overdue wins when both apply.
                    if (relateTask == null && StringUtils.equals(completeStatus, CompletionStatusEnum.UNSTART.getValue())) {
                        Date planStartTime = task.getDate("taskstarttimetx");
                        if (planStartTime != null) {
                            // Any result other than 1 from compareByDay moves the entry to
                            // progressing. A missing start date skips this step.
                            result = DateUtil.compareByDay(planStartTime, currentDate);
                            if (result != 1) {
                                task.set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
                            }
                        }

                        Date planEndTime = task.getDate("taskendtimetx");
                        if (planEndTime != null) {
                            // A result of -1 marks the entry overdue, overriding a progressing
                            // value set just above.
                            result = DateUtil.compareByDay(planEndTime, currentDate);
                            if (result == -1) {
                                task.set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Bills that are revisions load their pre-change plan, mark it history and clear islatest on
     * its entries. Every audited bill is then marked published, and its entries are marked latest
     * and checked.
     */
    protected void onAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> parentList = new ArrayList<>(dataEntities.length);
        // Collects old task id to new entry id pairs across all bills, so work hours are repointed
        // in one pass at the end.
        Map<Object, Object> newIdMap = new HashMap<>(16);

        for(DynamicObject bill : dataEntities){
            BigDecimal version = (BigDecimal)bill.get("version");
            // Only the integer part of version is compared. Example: version 2 with prechangeplan
            // 1001 takes the history branch, while version 1 never does, whatever prechangeplan
            // holds.
            int intVersion = version.intValue();
            Long parentBillId = (Long)bill.get("prechangeplan");
            DynamicObject parentBill;
            DynamicObjectCollection entries;
            if (intVersion != 1 && parentBillId.longValue() != 0L) {
                // The entity id here is built by joining the app id and "deptplan" with an
                // underscore, not through MetaDataUtil.
                parentBill = BusinessDataServiceHelper.loadSingle(parentBillId,  this.getAppId() + "_" + "deptplan");
                parentBill.set("planstatus", PlanEnum.HISTORY.getValue());
                entries = parentBill.getDynamicObjectCollection("taskentity");

                for(DynamicObject entry : entries) {
                    entry.set("islatest", DefaultEnum.NO.getValue());
                }

                parentList.add(parentBill);
            }

            // 更新此计划为已下发，任务置为最新版本且已审核
            bill.set("planstatus", PlanEnum.PUBLISHED.getValue());
            entries = bill.getDynamicObjectCollection("taskentity");
            for(DynamicObject entry : entries) {
                entry.set("islatest", DefaultEnum.YES.getValue());
                entry.set("status", StatusEnum.CHECKED.getValue());
                // 记录变更前任务到新任务的对应关系
                DynamicObject preTask = entry.getDynamicObject("prechangetask");
                // Only entries without a relationtask that carry a pre-change task are mapped.
                // Keys and values are primary key values, not objects.
                if (entry.getDynamicObject("relationtask") == null && preTask != null) {
                    newIdMap.put(preTask.getPkValue(), entry.getPkValue());
                }
            }

            // Risk colors are recomputed only for revised versions, using the same condition as
            // the history branch above.
            if (intVersion != 1 && 0L != parentBillId.longValue()) {
                this.riskColorSet(entries);
            }
        }

        // Saved after the loop so all retired versions go in one call. The array is empty when no
        // audited bill is a revision.
        SaveServiceHelper.save(parentList.toArray(new DynamicObject[parentList.size()]));
        // 更新计划下挂载的工时数据所领任务信息
        this.updateWorkHoursData(newIdMap);
    }

    /**
     * Reloads the task records whose ids match the given entries, with only the fields listed in
     * selectors. It passes them to RiskColorUtil.setColor and writes them back with update.
     * Entries that have no matching task record are simply not loaded.
     */
    protected void riskColorSet(DynamicObjectCollection entries) {
        Set<Object> taskIds = entries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        StringBuilder selectors = new StringBuilder();
        selectors.append("id").append(',').append("controllevel").append(',').append("planendtime").append(',').append("riskcolor").append(',').append("islatest").append(',').append("sourcetask").append(',').append("prechangetask").append(',').append("tasktype").append(',').append("project").append(',').append("belongplantype").append(',').append("planid");
        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), selectors.toString(), new QFilter[]{new QFilter("id", "in", taskIds)});
        RiskColorUtil.setColor(getAppId(), tasks, true);
        SaveServiceHelper.update(tasks);
    }

    /**
     * Loads work hours whose task is any old id in ref, replaces that task with the mapped new
     * entry id, and writes them back with update. The keys are the pre-change task ids collected
     * in onAudit.
     */
    protected void updateWorkHoursData(Map<Object, Object> ref) {
        QFilter filter = new QFilter("task", "in", ref.keySet());
        DynamicObject[] workHours = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "workhours"), "task", new QFilter[]{filter});

        for(DynamicObject workHour : workHours) {
            DynamicObject workHourTask = workHour.getDynamicObject("task");
            if (ref.containsKey(workHourTask.getPkValue())) {
                workHour.set("task", ref.get(workHourTask.getPkValue()));
            }
        }

        SaveServiceHelper.update(workHours);
    }

    /**
     * Per bill, maps each entry's pre-change task id to the entry itself. It then moves links held
     * by other task records from the old ids to the new entries: relationtask links first, then
     * meettask links, counting how many meettask links land on each entry.
     */
    protected void updateReference(DynamicObject[] dataEntities) {
        for(DynamicObject dataEntity : dataEntities){
            DynamicObjectCollection taskEntries = dataEntity.getDynamicObjectCollection("taskentity");
            // Collectors.toMap throws IllegalStateException when two entries share a pre-change
            // task, so each pre-change task may be carried by at most one entry of the bill.
            Map<Object, DynamicObject> ref = taskEntries.stream().filter((entry) -> {
                return entry.getDynamicObject("prechangetask") != null;
            }).collect(Collectors.toMap((task) -> {
                return task.getDynamicObject("prechangetask").getPkValue();
            }, (task) -> {
                return task;
            }));
            QFilter filter = new QFilter("relationtask", "in", ref.keySet());
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "relationtask,belongplantype,planid", new QFilter[]{filter});

            for(DynamicObject task : tasks) {
                DynamicObject belongPlanType = task.getDynamicObject("belongplantype");
                // 未归属计划类型的任务需确认其人员计划存在
                if (belongPlanType == null) {
                    // The task's planid is looked up as a personplan id. Tasks that have a
                    // belongplantype skip this lookup and are always repointed.
                    String planId = task.getString("planid");
                    QFilter idFilter = new QFilter("id","=",planId);
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "personplan"), "name", new QFilter[] { idFilter });
                    if (plan == null) continue;   //人员计划不存在时跳过，保留原关联任务
                }

                DynamicObject relationTask = task.getDynamicObject("relationtask");
                // The value set is the new entry object itself, so the link now points at the new
                // version's task entry.
                if (ref.containsKey(relationTask.getPkValue())) {
                    task.set("relationtask", ref.get(relationTask.getPkValue()));
                }
            }

            SaveServiceHelper.update(tasks);
            // Keyed by new entry id. Example: three task records whose meettask was old id 501,
            // mapped to entry 902, give entry 902 a meetassigncount of 3. Entries with no incoming
            // meettask link keep their current count.
            Map<Object, Integer> task2meetcount = new HashMap<>(taskEntries.size());
            // The same old ids as the relationtask filter, passed here as an array rather than a
            // set.
            QFilter meettasksFilter = new QFilter("meettask", "in", ref.keySet().toArray());
            DynamicObject[] meettasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "meettask", new QFilter[]{meettasksFilter});

            for(DynamicObject meettask : meettasks) {
                DynamicObject curTask = ref.get(meettask.getDynamicObject("meettask").getPkValue());
                meettask.set("meettask", curTask);
                task2meetcount.put(curTask.getPkValue(), task2meetcount.getOrDefault(curTask.getPkValue(), 0) + 1);
            }

            // Counts are written onto the in-memory entries of the bill being audited; only the
            // meettask records are saved in this method.
            for(DynamicObject task : taskEntries) {
                if (task2meetcount.containsKey(task.getPkValue())) {
                    task.set("meetassigncount", task2meetcount.get(task.getPkValue()));
                }
            }

            if (meettasks.length > 0) {
                SaveServiceHelper.save(meettasks);
            }
        }
    }
    /**
     * For each entry of each bill, copies the responsible person and department ids and the
     * cooperating persons and departments onto three groups of task records. These are the records
     * whose relationtask is the entry, the record the entry's relationtask points to, and the
     * records that share that relationtask. Changes are gathered per bill and saved at the end of
     * that bill's loop.
     */
    protected void SyncData(DynamicObject[] bills) {
        List<DynamicObject> relationTasks = null;
        List<DynamicObject> associatedTasks = null;
        List<DynamicObject> personTasksList = null;
        // One ORM instance serves all bills. It is used only to generate pkid values for the
        // cloned cooperation rows.
        ORM orm = ORM.create();

        for(DynamicObject bill : bills){
            relationTasks = new ArrayList<>(10);
            associatedTasks = new ArrayList<>(10);
            personTasksList = new ArrayList<>(10);

            DynamicObjectCollection tasks = bill.getDynamicObjectCollection("taskentity");

            for(DynamicObject task : tasks){
                DynamicObjectCollection cooPerontx = task.getDynamicObjectCollection("multicooperationperson");
                DynamicObjectCollection cooDepttx = task.getDynamicObjectCollection("multicooperationdept");
                // Task records that point at this entry through relationtask. After
                // updateReference these include records moved over from the pre-change task.
                QFilter qFilterPerson = new QFilter("relationtask", "=", task.getPkValue());
                DynamicObject[] personTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),
                        "task"), TaskConstant.AllProperty, new QFilter[]{qFilterPerson});
                DynamicObject personTask;
                if (personTasks.length > 0) {
                    for (int j = 0; j < personTasks.length; j ++) {
                        personTask = personTasks[j];
                        // respersontx and resdepttx are read without a null check, so every entry
                        // needs both. Their ids are stored as strings on the target record.
                        personTask.set("responsibleperson", task.getDynamicObject("respersontx").getPkValue().toString());
                        personTask.set("responsibledept", task.getDynamicObject("resdepttx").getPkValue().toString());
                        // Fresh row objects with newly generated pkid values are built for each
                        // target task, so no two tasks share a cooperation row or its key. Only
                        // fbasedataid and fbasedataid_id are copied.
                        DynamicObjectCollection cooPersons = new DynamicObjectCollection();
                        DynamicObject newcooper;
                        // 克隆cooPerontx
                        DynamicObjectType cooPersonDT = cooPerontx.getDynamicObjectType();
                        for (DynamicObject cooper : cooPerontx) {
                            newcooper = new DynamicObject(cooPersonDT);
                            newcooper.set("pkid", orm.genLongId(cooPersonDT));
                            newcooper.set("fbasedataid", cooper.get("fbasedataid"));
                            newcooper.set("fbasedataid_id", cooper.get("fbasedataid_id"));
                            cooPersons.add(newcooper);
                        }
                        DynamicObjectCollection cooDepts = new DynamicObjectCollection();
                        DynamicObject newcoodept;
                        DynamicObjectType cooDeptDT = cooDepttx.getDynamicObjectType();
                        for (DynamicObject coodept : cooDepttx) {
                            newcoodept = new DynamicObject(cooDeptDT);
                            newcoodept.set("pkid", orm.genLongId(cooDeptDT));
                            newcoodept.set("fbasedataid", coodept.get("fbasedataid"));
                            newcoodept.set("fbasedataid_id", coodept.get("fbasedataid_id"));
                            cooDepts.add(newcoodept);
                        }
                        // The person list alone decides both fields. When there are no cooperating
                        // persons, the department list is cleared too, even if the entry has
                        // departments.
                        if (null != cooPerontx && cooPerontx.size() > 0) {
                            personTask.set("multicooperationperson", cooPersons);
                            personTask.set("multicooperationdept", cooDepts);
                        } else {
                            personTask.set("multicooperationperson", null);
                            personTask.set("multicooperationdept", null);
                        }
                        personTasksList.add(personTask);
                    }
                }

                // Entries without a relationtask stop here; their person tasks above are already
                // collected.
                DynamicObject relationTask = task.getDynamicObject("relationtask");
                if (null == relationTask) {
                    continue;
                }
                // The linked record is reloaded in full by id from the task entity, so the save
                // below writes a complete record.
                relationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue().toString(),
                        MetaDataUtil.getEntityId(getAppId(), "task"));

                if (null != relationTask) {

                    QFilter qFilter = new QFilter("relationtask", "=", relationTask.getPkValue());
                    // Sibling records: other tasks whose relationtask is the same record that this
                    // entry points at.
                    DynamicObject[] assocTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),
                            "task"), TaskConstant.AllProperty, new QFilter[]{qFilter});
                    relationTask.set("responsibleperson", task.getDynamicObject("respersontx").getPkValue().toString());
                    relationTask.set("responsibledept", task.getDynamicObject("resdepttx").getPkValue().toString());

                    DynamicObjectCollection cooPersons;
                    DynamicObjectType cooPersonDT;
                    DynamicObject newcooper;
                    if (null != cooPerontx && cooPerontx.size() > 0) {
                        cooPersons = new DynamicObjectCollection();
                        // 克隆cooPerontx
                        cooPersonDT = cooPerontx.getDynamicObjectType();
                        for (DynamicObject cooper : cooPerontx) {
                            newcooper = new DynamicObject(cooPersonDT);
                            newcooper.set("pkid", orm.genLongId(cooPersonDT));
                            newcooper.set("fbasedataid", cooper.get("fbasedataid"));
                            newcooper.set("fbasedataid_id", cooper.get("fbasedataid_id"));
                            cooPersons.add(newcooper);
                        }
                        DynamicObjectType cooDeptDT;
                        DynamicObjectCollection cooDepts = new DynamicObjectCollection();
                        DynamicObject newcoodept;
                        // 克隆cooDepttx
                        cooDeptDT = cooDepttx.getDynamicObjectType();
                        for (DynamicObject coodept : cooDepttx) {
                            newcoodept = new DynamicObject(cooDeptDT);
                            newcoodept.set("pkid", orm.genLongId(cooDeptDT));
                            newcoodept.set("fbasedataid", coodept.get("fbasedataid"));
                            newcoodept.set("fbasedataid_id", coodept.get("fbasedataid_id"));
                            cooDepts.add(newcoodept);
                        }
                        relationTask.set("multicooperationperson", cooPersons);
                        relationTask.set("multicooperationdept", cooDepts);
                    } else {
                        relationTask.set("multicooperationperson", null);
                        relationTask.set("multicooperationdept", null);
                    }

                    relationTasks.add(relationTask);
                    if (assocTasks.length > 0) {
                        for(int i = 0; i < assocTasks.length; ++i) {
                            DynamicObject associatedTask = assocTasks[i];
                            associatedTask.set("responsibleperson", task.getDynamicObject("respersontx").getPkValue().toString());
                            associatedTask.set("responsibledept", task.getDynamicObject("resdepttx").getPkValue().toString());
                            if (null != cooPerontx && cooPerontx.size() > 0) {
                                cooPersons = new DynamicObjectCollection();
                                // 克隆cooPerontx
                                cooPersonDT = cooPerontx.getDynamicObjectType();
                                for (DynamicObject cooper : cooPerontx) {
                                    newcooper = new DynamicObject(cooPersonDT);
                                    newcooper.set("pkid", orm.genLongId(cooPersonDT));
                                    newcooper.set("fbasedataid", cooper.get("fbasedataid"));
                                    newcooper.set("fbasedataid_id", cooper.get("fbasedataid_id"));
                                    cooPersons.add(newcooper);
                                }
                                DynamicObjectType cooDeptDT;
                                DynamicObjectCollection cooDepts = new DynamicObjectCollection();
                                DynamicObject newcoodept;
                                // 克隆cooDepttx
                                cooDeptDT = cooDepttx.getDynamicObjectType();
                                for (DynamicObject coodept : cooDepttx) {
                                    newcoodept = new DynamicObject(cooDeptDT);
                                    newcoodept.set("pkid", orm.genLongId(cooDeptDT));
                                    newcoodept.set("fbasedataid", coodept.get("fbasedataid"));
                                    newcoodept.set("fbasedataid_id", coodept.get("fbasedataid_id"));
                                    cooDepts.add(newcoodept);
                                }
                                associatedTask.set("multicooperationperson", cooPersons);
                                associatedTask.set("multicooperationdept", cooDepts);
                            } else {
                                associatedTask.set("multicooperationperson", null);
                                associatedTask.set("multicooperationdept", null);
                            }

                            associatedTasks.add(associatedTask);
                        }
                    }
                }
            }

            // Relation tasks are saved first. Associated tasks are saved only when relation tasks
            // exist, which always holds because siblings are collected only under a loaded
            // relation task. Person tasks are saved independently.
            if (relationTasks.size() != 0) {
                SaveServiceHelper.save(relationTasks.toArray(new DynamicObject[relationTasks.size()]));
                if (associatedTasks.size() != 0) {
                    SaveServiceHelper.save(associatedTasks.toArray(new DynamicObject[associatedTasks.size()]));
                }
            }
            if (personTasksList.size() != 0) {
                SaveServiceHelper.save(personTasksList.toArray(new DynamicObject[personTasksList.size()]));
            }
        }

    }
    /**
     * Stops at the first bill that has a result-type task without result documents, because
     * checkExistResultDoc throws.
     */
    protected void checkExistResultDocs(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            this.checkExistResultDoc(bill);
        }
    }

    /**
     * Entries are checked in order, and the message gives a 1-based row, so the first entry is
     * reported as row 1. A bill with no entries passes.
     */
    protected void checkExistResultDoc(DynamicObject bill) {
        DynamicObjectCollection tasks = bill.getDynamicObjectCollection("taskentity");
        if (CollectionUtils.isEmpty(tasks)) {
            return;
        }
        for(int i=0;i<tasks.size();i++) {
            if (this.isAchievementNode(tasks.get(i)))
            {
                DynamicObjectCollection resultDocCollection = tasks.get(i).getDynamicObjectCollection("taskresultdocentry");
                if (CollectionUtils.isEmpty(resultDocCollection))
                {
                    String msg = String.format(ResManager.loadKDString("请录入当前计划第%s行：“成果明细”。", "DeptPlanOp_6", "pccs-placs-opplugin", new Object[0]), i+1);
                    throw new KDBizException(msg);
                }
            }
        }
    }

    /**
     * Scans the entry's transaction type rows and returns true at the first row whose object at
     * property index 1 has a number equal to the RESULT value. Null rows and null references are
     * skipped, and an empty list gives false.
     */
    protected boolean isAchievementNode(DynamicObject task) {
        boolean achievementNode = false;
        DynamicObjectCollection transactionTypeList = task.getDynamicObjectCollection("transactiontype");
        for (DynamicObject txType : transactionTypeList) {
            if(txType!=null && txType.getDynamicObject(1)!= null){
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.getDynamicObject(1).getString("number"))){
                    achievementNode = true;
                    break;
                }
            }
        }
        return achievementNode;
    }



}
