/*
 * Operation plugin for a master plan bill that holds a task entry. Validators and submit-time
 * checks reject a bill by adding error messages or throwing KDBizException before any status is
 * written. Submit and unsubmit move the plan and its stored task records between states. Audit
 * publishes the plan, points work hours and meeting tasks at the new task rows, and retires any
 * pre-change plan. After audit commits, the assigner is filled from the auditor and copied onto
 * every task record whose planid is the bill's id.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.RiskColorUtil;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.opplugin.base.BaseOp;

public class MasterPlanOp extends BaseOp{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("sourceplan");
        e.getFieldKeys().add("planstatus");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("prechangeplan");
        e.getFieldKeys().add("majortype");
        e.getFieldKeys().add("taskentity");
        e.getFieldKeys().add("specialtype");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("islatest");
        e.getFieldKeys().add("taskproject");
        e.getFieldKeys().add("belongplantype");
        e.getFieldKeys().add("prechangetask");
        e.getFieldKeys().add("relationtask");
        e.getFieldKeys().add("completionstatus");
        e.getFieldKeys().add("sourcetask");
        e.getFieldKeys().add("pretask");
        e.getFieldKeys().add("logical");
        e.getFieldKeys().add("achievementnode");
        e.getFieldKeys().add("percent");
        e.getFieldKeys().add("expecttime");
        e.getFieldKeys().add("assigner");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("taskentity.pid");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("multicooperationperson");
        e.getFieldKeys().add("responsibleperson");
        e.getFieldKeys().add("meetassigncount");
    }




    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Keys other than the four listed match no case and do nothing; delete is an explicit
        // no-op.
        switch (key) {
            case "submit":
                for (DynamicObject bill : dataEntities) {
                    checkExistResultDoc(bill);
                }
                // Each of these walks every bill and throws on the first bill that fails, so later
                // bills are not checked.
                verifyLogical(dataEntities);
                verifyTaskDate(dataEntities);
                for (DynamicObject bill: dataEntities){
                    changePlanStatus(bill, "submit");
                }
                // Writes completionstatus only onto the in-memory entries of the submitted bills;
                // this method calls no save itself.
                updateTaskCompleteStatus(dataEntities);
                checkDifferentPerson(dataEntities);
                break;
            case "unsubmit":
                for (DynamicObject bill: dataEntities){
                    changePlanStatus(bill, "unsubmit");
                }
                break;
            case "audit":
                // changeBillStatus runs first so that entries already carry their published
                // status, source task and plan type when updateReference sets meetassigncount on
                // them.
                changeBillStatus(dataEntities);
                updateReference(dataEntities);
                break;
            case "delete":
                break;
        }
    }

    protected void verifyBuilding(DynamicObject[] dataEntities){
    }


    /**
     * Skips bills whose primary key prints as "0". For each entry it compares each co-handler's
     * fbasedataid_id with the responsible person's primary key and throws on the first match. The
     * message gives the 1-based row, so a match in the third entry reports row 3.
     */
    private void checkDifferentPerson(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            if ("0".equals(bill.getPkValue().toString())) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("taskentity");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject task = entries.get(i);
                DynamicObjectCollection multicooperationpersons = task.getDynamicObjectCollection("multicooperationperson");
                DynamicObject responsibleperson = task.getDynamicObject("responsibleperson");
                if (multicooperationpersons.size() >= 1) {
                    for (DynamicObject multicooperationperson : multicooperationpersons) {
                        if (multicooperationperson.get("fbasedataid_id").equals(responsibleperson.getPkValue())) {
                            String msg = String.format(ResManager.loadKDString("“任务名称”第%1$s行 ：%2$s的协办人与责任人不能为同一人，请修改后再提交。", "MasterPlanOp_19", "pccs-placs-opplugin", new Object[0]), i + 1, task.getString("name"));
                            throw new KDBizException(msg);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> billList = new ArrayList<>(8);
        if ("audit".equals(key)) {
            for (DynamicObject bill : dataEntities) {
                if (bill.getDynamicObject("assigner") == null && bill.getDynamicObject("auditor") != null) {
                    bill.set("assigner", bill.getDynamicObject("auditor"));
                    billList.add(bill);
                }
            }
            // Skips the save call when no bill needed its assigner filled.
            if(billList.size()>0){
                SaveServiceHelper.save(billList.toArray(new DynamicObject[billList.size()]));
            }
            updateTaskAssigner(dataEntities);
        }
    }

    /**
     * For each bill it loads only the assigner field of task records whose planid equals the
     * bill's id parsed as a Long. It overwrites that field with the bill's assigner and saves once
     * per bill when at least one record matched.
     */
    private void updateTaskAssigner(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            DynamicObject assigner = bill.getDynamicObject("assigner");
            List<DynamicObject> taskList = new ArrayList<>(8);
            QFilter planIdFilter = new QFilter("planid", "=", Long.valueOf(bill.getString("id")));
            DynamicObject[] taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),"assigner", new QFilter[]{planIdFilter});
            for (DynamicObject task : taskArr){
                task.set("assigner", assigner);
                taskList.add(task);
            }
            if(taskList.size()>0){
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[taskList.size()]));
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                if ("submit".equals(getOperateKey())) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject bill = dataEntity.getDataEntity();
                        DynamicObjectCollection tasks = bill.getDynamicObjectCollection("taskentity");
                        if (tasks.size() <= 0) {
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("单据%s的分录中缺少任务行，请要执行的任务行。", "MasterPlanOp_20", "pccs-placs-opplugin", new Object[0]),
                                            bill.get("billname").toString()));
                        }
                        // Maps each task name to the index where it was first seen, so a message
                        // can cite the earlier row.
                        Map<String, Integer> dic = new HashMap<>(tasks.size());
                        for (int i = 0; i < tasks.size(); i++) {
                            String name = tasks.get(i).getString("name");
                            if (dic.containsKey(name)) {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("第%1$s行与第%2$s行的任务名称重复，请修改。", "MasterPlanOp_16", "pccs-placs-opplugin", new Object[0]),
                                                dic.get(name) + 1, i + 1));
                                break;
                            } else {
                                dic.put(name, i);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Recomputes completionstatus for entries that have no related task and a percent not
     * numerically equal to 100. BigDecimal.compareTo ignores scale, so 100.00 counts as complete.
     * The first matching rule wins: unstarted, then estimated delay, then overdue, then
     * progressing. Dates are compared by day against the current time. Example: a task with
     * percent 0 whose planned start is tomorrow becomes UNSTART. Entries that are skipped keep the
     * status they already had.
     */
    protected void updateTaskCompleteStatus(DynamicObject[] dataEntities){
        Date currentDate = new Date();
        BigDecimal oneHundred = BigDecimal.valueOf(100.0);
        for(DynamicObject plan: dataEntities){
            DynamicObjectCollection taskEntries = plan.getDynamicObjectCollection("taskentity");
            if(taskEntries != null && !taskEntries.isEmpty()){
                for (DynamicObject task: taskEntries){
                    DynamicObject relateTask = task.getDynamicObject("relationtask");
                    BigDecimal percent = task.getBigDecimal("percent");
                    //无关联任务、完成度不为100%才更新任务完成状态
                    if(relateTask == null && percent.compareTo(oneHundred) != 0){
                        Date planStartTime = task.getDate("planstarttime");
                        Date planEndTime = task.getDate("planendtime");
                        Date expectTime = task.getDate("expecttime");
                        //未到计划开始时间且完成度=0，则状态为：未开始；
                        if(DateUtil.compareByDay(planStartTime, currentDate) > 0 && percent.compareTo(BigDecimal.ZERO) == 0){
                            task.set("completionstatus", CompletionStatusEnum.UNSTART.getValue());
                            continue;
                        }
                        //任务的预计完成时间>计划结束时间且完成度>0，则状态为：预计延期；
                        if(expectTime != null && DateUtil.compareByDay(expectTime, planEndTime) > 0 &&
                                percent.compareTo(BigDecimal.ZERO) > 0){
                            // Because this rule is checked before the overdue rule, a task at 20%
                            // whose expected time falls after its planned end stays ESTIMATEDELAY
                            // even when the planned end is already before today. A null expected
                            // time skips this rule.
                            task.set("completionstatus", CompletionStatusEnum.ESTIMATEDELAY.getValue());
                            continue;
                        }
                        //不是完成状态且已经超过计划结束时间，则状态为：逾期未完成；
                        if(DateUtil.compareByDay(planEndTime, currentDate) < 0){
                            task.set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
                            continue;
                        }
                        //不满足以上三个条件的任务, 则状态为：进行中；
                        task.set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
                    }
                }
            }
        }
    }

    protected void updateReference(DynamicObject[] dataEntities){
        //1.新版本的任务行与工时引用
        //1.1.获取发布的变更计划的新版任务行与达成前置任务行的引用关系
        //1.2.解除所有原任务下引用的工时明细，重新达成关系
        //2.达成任务下邀请会议的映射关系
        for(DynamicObject plan: dataEntities){
            DynamicObjectCollection taskEntries = plan.getDynamicObjectCollection("taskentity");
            // Keys each entry that has a pre-change task by that task's primary key. Entries
            // without one are left out, so new tasks take no part in relinking. Collectors.toMap
            // throws IllegalStateException if two entries name the same pre-change task.
            Map<Object, DynamicObject> ref = taskEntries.stream().filter(entry -> entry.getDynamicObject("prechangetask") != null)
                    .collect(Collectors.toMap(task -> task.getDynamicObject("prechangetask").getPkValue(), task-> task));

            // Loads work-hour records that still point at any pre-change task of this plan,
            // fetching only their task field.
            QFilter workHourFilter = new QFilter("task", "in", ref.keySet());
            DynamicObject[] workHourObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "workhours"),
                    "task", new QFilter[]{workHourFilter});
            for(DynamicObject workHour: workHourObjs){
                DynamicObject workHourTask = workHour.getDynamicObject("task");
                // Re-checks membership before moving the work hour onto the new entry mapped from
                // its old task. SaveServiceHelper.update is then called even when no record was
                // loaded.
                if(ref.containsKey(workHourTask.getPkValue())){
                    workHour.set("task", ref.get(workHourTask.getPkValue()));
                }
            }
            SaveServiceHelper.update(workHourObjs);
            Map<Object, Integer> task2meetcount = new HashMap<>(taskEntries.size());

            // Loads task records whose meettask refers to a pre-change task of this plan, so they
            // can be pointed at the new rows.
            QFilter meettasksFilter = new QFilter("meettask", "in", ref.keySet().toArray());
            DynamicObject[] meettasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                    "meettask", new QFilter[]{meettasksFilter});
            for(DynamicObject meettask: meettasks){
                // Repoints each meeting task and counts the meeting tasks per new entry. Example:
                // two meeting tasks pointing at old task 101, which maps to new entry 205, leave a
                // count of 2 for entry 205.
                DynamicObject curTask = ref.get(meettask.getDynamicObject("meettask").getPkValue());
                meettask.set("meettask", curTask);
                task2meetcount.put(curTask.getPkValue(), task2meetcount.getOrDefault(curTask.getPkValue(), 0) + 1);
            }

            // Sets meetassigncount on entries that received at least one meeting task. Other
            // entries keep their current value.
            for(DynamicObject task: taskEntries){
                if(task2meetcount.containsKey(task.getPkValue())){
                    task.set("meetassigncount", task2meetcount.get(task.getPkValue()));
                }
            }
            // Saves only when meeting tasks were loaded. The entry counts stay in memory on the
            // bill.
            if(meettasks.length > 0){
                SaveServiceHelper.save(meettasks);
            }

        }
    }



    /**
     * Loads the stored task records whose ids equal the entry primary keys, parsed as Long. Submit
     * sets the plan to CHECKING and the tasks to UNCHECKED. Any other operate value sets CREATEING
     * and TEMPSAVE. The bill's planstatus changes only in memory, while changeTaskStatus saves the
     * task records at once.
     */
    protected void changePlanStatus(DynamicObject bill, String operate){
        DynamicObjectCollection taskEntries = bill.getDynamicObjectCollection("taskentity"); // 任务分录
        List<Long> taskIds = taskEntries.stream().map(i -> Long.valueOf(i.getPkValue().toString())).collect(Collectors.toList());
        DynamicObject[] tasks = BusinessDataServiceHelper.load(taskIds.toArray(new Object[taskIds.size()]), MetaDataUtil.getDT(getAppId(), "task"));
        //更新所属计划状态
        if("submit".equals(operate)){
            bill.set("planstatus", PlanEnum.CHECKING.getValue());
            changeTaskStatus(tasks, StatusEnum.UNCHECKED);
        }else{
            bill.set("planstatus", PlanEnum.CREATEING.getValue());
            changeTaskStatus(tasks, StatusEnum.TEMPSAVE);
        }
    }


    /**
     * Does nothing for a null or empty array. Otherwise it sets the same status on every task and
     * saves them all in one call.
     */
    protected void changeTaskStatus(DynamicObject[] tasks, StatusEnum statusEnum){
        if (tasks != null && tasks.length > 0) {
            for (int i = 0; i < tasks.length; i++) {
                DynamicObject task = tasks[i];
                task.set("status", statusEnum.getValue());
            }
            SaveServiceHelper.save(tasks);
        }
    }

    /**
     * Publishes each bill and stamps its entries with checked status, the latest flag, the bill's
     * project and the plan type record. When the bill replaces an earlier plan, that plan is set
     * to HISTORY and its tasks lose the latest flag.
     */
    protected void changeBillStatus(DynamicObject[] dataEntities){
        for(DynamicObject bill: dataEntities){
            bill.set("planstatus", PlanEnum.PUBLISHED.getValue()); // 发布
            DynamicObjectCollection currentTaskEntry = bill.getDynamicObjectCollection("taskentity"); // 当前计划任务分录
            DynamicObject majorType = bill.getDynamicObject("majortype"); // 计划类型
            String planTypeEnumValue = majorType.getString("plantype"); // 计划类型的计划类型（范围类型）
            QFilter filter;
            // For a main plan, the plan type record is the majortype record whose plantype is the
            // main-plan value. For any other scope, it is the bill's own majortype, loaded by id.
            if(planTypeEnumValue.equals(PlanTypeEnum.MAINPLAN.getValue())){
                filter = new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue()); // 主计划
            }else{
                filter = new QFilter("id", "=", majorType.getPkValue());
            }

            DynamicObject planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[]{filter});
            DynamicObject preChangeTask = null;
            DynamicObject sourceTask = null;
            for (DynamicObject currentEntry : currentTaskEntry){
                preChangeTask = currentEntry.getDynamicObject("prechangetask");
                sourceTask = currentEntry.getDynamicObject("sourcetask");
                // An entry keeps its existing source task only when both pre-change and source
                // links are set. A newly added task, or a change copy missing either link, points
                // its source task at itself.
                if(preChangeTask == null || sourceTask == null){
                    currentEntry.set("sourcetask", currentEntry);  // 来源任务指向自己
                }
                currentEntry.set("status", StatusEnum.CHECKED.getValue()); // 已审核
                currentEntry.set("islatest", DefaultEnum.YES.getValue()); // 设置为最新任务
                currentEntry.set("taskproject", bill.getDynamicObject("project"));
                currentEntry.set("belongplantype", planType); // 所属计划类型

            }


            //变更:将前置计划设置为历史
            DynamicObject preChangePlan = bill.getDynamicObject("prechangeplan");
            // Both the reference and the loaded plan must exist before the old plan is retired.
            // Otherwise this is a first publication and no history or risk-colour work is done.
            if(preChangePlan != null){
                DynamicObject preChangePlanObject = BusinessDataServiceHelper.loadSingle(preChangePlan.getPkValue(),
                        MetaDataUtil.getDT(this.getAppId(), "masterplan"));
                if(preChangePlanObject != null){
                    preChangePlanObject.set("planstatus", PlanEnum.HISTORY.getValue());
                    SaveServiceHelper.update(preChangePlanObject);
                    // Risk colours are recomputed here only on a change publication, after the old
                    // plan is marked HISTORY.
                    riskColorSet(currentTaskEntry);

                    DynamicObjectCollection preChangePlanTasks = preChangePlanObject.getDynamicObjectCollection("taskentity");
                    // Null rows in the old plan's entry are skipped. The rest are cleared of the
                    // latest flag and then written back in one update call.
                    for (DynamicObject task: preChangePlanTasks){
                        if (task == null) {
                            continue;
                        }
                        //将变更前的任务，设为非最新。
                        task.set("islatest", DefaultEnum.NO.getValue());
                    }
                    SaveServiceHelper.update(preChangePlanTasks.toArray(new DynamicObject[preChangePlanTasks.size()]));
                }
            }
        }
    }


    /**
     * Collects the primary keys of the current entries, loads the matching task records with only
     * the listed fields, and lets RiskColorUtil set their colours with the flag true before
     * updating them.
     */
    protected void riskColorSet(DynamicObjectCollection currentTaskEntry) {
        // 发布, 需要重新计算最新任务的风险颜色
        Set<Object> taskIds = currentTaskEntry.stream().map(DataEntityBase::getPkValue)
                                 .collect(Collectors.toSet());

        // Builds a comma-separated field list for the load. The last field has no trailing comma.
        StringBuilder selectors = new StringBuilder();
        selectors.append("id").append(',');
        selectors.append("controllevel").append(',');
        selectors.append("planendtime").append(',');
        selectors.append("riskcolor").append(',');
        selectors.append("islatest").append(',');
        selectors.append("sourcetask").append(',');
        selectors.append("prechangetask").append(',');
        selectors.append("tasktype").append(',');
        selectors.append("project").append(',');
        selectors.append("belongplantype").append(',');
        selectors.append("planid");

        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task")
                , selectors.toString(), new QFilter[]{new QFilter("id", "in", taskIds)});
        RiskColorUtil.setColor(getAppId(), tasks, true);
        SaveServiceHelper.update(tasks);
    }

    /**
     * Skips bills whose primary key prints as "0". It collects the 1-based row of every entry that
     * has a pre-task but an empty logical relation, joined by commas, and throws once per bill
     * listing all of them. Example: offending entries at indexes 1 and 4 give "2,5".
     */
    protected void verifyLogical(DynamicObject[] dataEntities){
        for (DynamicObject bill: dataEntities){
            if ("0".equals(bill.getPkValue().toString())) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("taskentity");
            StringBuilder sb = new StringBuilder();
            int curIndex = 0;
            while(curIndex < entries.size()){
                DynamicObject task = entries.get(curIndex);
                DynamicObject pretask = task.getDynamicObject("pretask");
                String logical = task.getString("logical");
                if(pretask != null && StringUtil.isEmpty(logical)){
                    if(sb.length() > 0){
                        sb.append(',');
                        sb.append(curIndex+1);
                    }else{
                        sb.append(curIndex+1);
                    }

                }
                curIndex ++;
            }

            if(sb.length() != 0){
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行已填写前置任务，需填写“逻辑关系”。", "MasterPlanOp_21", "pccs-placs-opplugin", new Object[0]), sb));
            }
        }
    }

    /**
     * Skips bills whose primary key prints as "0". For each entry, a child's planned start may not
     * be before its parent's, its planned end may not be after its parent's, and its own end may
     * not precede its start. These Date comparisons include the time of day.
     */
    protected void verifyTaskDate(DynamicObject[] dataEntities){
        for (DynamicObject bill: dataEntities){
            if ("0".equals(bill.getPkValue().toString())) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("taskentity");

            Map<String, DynamicObject> pkId2Task = new HashMap<>(entries.size());
            for (DynamicObject task: entries){
                // Each entry is put in the map before its parent is looked up, so the parent is
                // found only when it sits earlier in entry order. A parent listed after its child
                // is not checked against it.
                pkId2Task.put(task.getPkValue().toString(), task);
                DynamicObject parentTask = pkId2Task.get(task.getString("pid"));
                if(parentTask != null){ // 上级任务开始时间和子任务的开始时间要进行比较和判断
                    // 如果上级任务开始时间 > 子任务开始时间
                    Date beginDate = task.getDate("planstarttime");
                    Date parentBeginDate = parentTask.getDate("planstarttime");
                    // Example: a parent starting on the 1st and a child starting the day before
                    // makes compareTo negative, so the child is rejected.
                    if(beginDate.compareTo(parentBeginDate) < 0){
                            String msg = String.format(ResManager.loadKDString("任务名称为“%s”的计划开始日期应晚于上级任务的计划开始日期，请修改后再提交。", "MasterPlanOp_22", "pccs-placs-opplugin", new Object[0]), task.getString("name"));
                            throw new KDBizException(msg);
                    }
                    Date endDate = task.getDate("planendtime");
                    Date parentEndDate = parentTask.getDate("planendtime");
                    if(endDate.compareTo(parentEndDate) > 0){
                        String msg = String.format(ResManager.loadKDString("任务名称为%s的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", "MasterPlanOp_23", "pccs-placs-opplugin", new Object[0]), task.getString("name"));
                        throw new KDBizException(msg);
                    }
                }
                if(task != null){
                    Date endDate = task.getDate("planendtime");
                    Date beginDate = task.getDate("planstarttime");
                    // Applied to every entry whether or not it has a parent. It is skipped when
                    // either date is null.
                    if(endDate != null && beginDate != null && endDate.compareTo(beginDate) < 0){
                            String msg = String.format(ResManager.loadKDString("任务名称为%s的计划结束日期应早于该任务的计划开始日期，请修改后再提交。", "MasterPlanOp_23", "pccs-placs-opplugin", new Object[0]), task.getString("name"));
                            throw new KDBizException(msg);
                    }
                }
            }
        }
    }

    /**
     * Collects the 1-based rows of entries with an empty name, joined by a full-width comma to
     * match the Chinese message. It throws once per bill. Example: empty names at indexes 0 and 2
     * give "1，3".
     */
    protected void verifyNameNotNull(DynamicObject[] dataEntities){
        for (DynamicObject bill: dataEntities){
            DynamicObjectCollection tasks = bill.getDynamicObjectCollection("taskentity");
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<tasks.size(); i++){
                DynamicObject task = tasks.get(i);
                if(StringUtils.isEmpty(task.getString("name"))){
                    if(sb.length() > 0){
                        sb.append('，');
                        sb.append(i+1);
                    }else{
                        sb.append(i+1);
                    }
                }
            }

            if(sb.length() > 0){
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行任务名称不能为空。", "MasterPlanOp_18", "pccs-placs-opplugin", new Object[0]), sb));
            }
        }


    }

    /**
     * Returns at once when the bill has no task rows. For each row it loads every selected
     * transaction type by its base data id, one load per selection. When any type's number equals
     * the RESULT value, the row must have at least one result document entry. Otherwise it throws,
     * citing the 1-based row.
     */
    protected void checkExistResultDoc(DynamicObject bill){
        DynamicObjectCollection tasks = bill.getDynamicObjectCollection("taskentity");
        if (tasks.size() <= 0) {
            return;
        }
        for (int i=0;i<tasks.size();i++){
            boolean hasResultDoc = false;
            DynamicObject task  = tasks.get(i);
            DynamicObjectCollection txCollect = task.getDynamicObjectCollection("transactiontype");
            for (DynamicObject tx : txCollect) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
                // Objects.equals accepts a null number, which simply does not match. The loop
                // continues after a match, so every selected type is still loaded.
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(),txType.get("number"))){
                    hasResultDoc = true;
                }
            }
            if (hasResultDoc){
                DynamicObjectCollection resultDocCollection = task.getDynamicObjectCollection("taskresultdocentry");
                if (resultDocCollection.size()<=0){
                    String msg = String.format(ResManager.loadKDString("请录入当前计划第%s行：“成果明细”。", "MasterPlanOp_24", "pccs-placs-opplugin", new Object[0]), i+1);
                    throw new KDBizException(msg);
                }
            }



        }
    }
}
