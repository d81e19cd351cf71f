/*
 * Repairs and migrates stored planning-task data, one job per operation key.
 * beginOperationTransaction reads the key and runs one branch. The branches fill missing task
 * sources, copy major types into task-source and plan-type records, turn single cooperation person
 * and department fields into multi-select rows, copy report descriptions, repoint predecessors to
 * their latest versions, add the result transaction type to achievement nodes, relink meeting
 * tasks and count them, or recompute plan status. Every branch loads records with
 * BusinessDataServiceHelper, changes them in memory and writes them back with SaveServiceHelper.
 * Entity ids come from getAppId() through MetaDataUtil, and the branches share no other state.
 */
package kd.pccs.placs.opplugin.tools;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.opplugin.base.BaseOp;

/**
 * Each job is chosen by its operation key and works over the whole task table, not only the rows
 * selected for the operation.
 */
public class DataBackupOp extends BaseOp {

    /**
     * Runs inside the operation's transaction, so the loads and saves of the chosen branch belong
     * to it; an operation key matching no branch does nothing.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operateKey = e.getOperationKey();
        if ("fixtasksource".equals(operateKey)){
            // Plan-type values of the four major types that act as fallback task sources; the
            // department-plan and private-plan ones are looked up by value further down.
            List<Object> majorTypeValue = new ArrayList<>();
            majorTypeValue.add(PlanTypeEnum.MAINPLAN.getValue());
            majorTypeValue.add(PlanTypeEnum.DEPTPLAN.getValue());
            majorTypeValue.add(PlanTypeEnum.DEPTFENJIEPLAN.getValue());
            majorTypeValue.add(PlanTypeEnum.PRIVATEPLAN.getValue());

            QFilter qFilter = new QFilter("plantype","in",majorTypeValue);
            DynamicObject[] majorTypes = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "majortype"), "plantype", new QFilter[]{qFilter});
            // Keyed by the plantype string; if two major types share a plantype, put keeps the one
            // loaded later.
            Map<String,DynamicObject> majorTypeMap = new HashMap<>(majorTypes.length);
            for (DynamicObject majorType : majorTypes){
                majorTypeMap.put(majorType.getString("plantype"),majorType);
            }
            String properties = String.join(",", "belongplantype", "tasksource","relationtask","planid");
            // An empty filter array loads every task, each with only the four listed properties.
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), properties, new QFilter[] {});
            if (tasks == null || tasks.length == 0) {
                return ;
            }
            // Fallback order for a task with no source: the relation task's source, else the
            // relation task's plan type, else the task's own plan type, else a major type found
            // through planid. Tasks that already have a source are left as they are.
            for (DynamicObject task : tasks){
                DynamicObject taskSource = task.getDynamicObject("tasksource");
                if (taskSource == null){
                    DynamicObject relationTask = task.getDynamicObject("relationtask");
                    if (relationTask != null){
                        // The relation task is loaded again so its own tasksource and
                        // belongplantype can be read.
                        DynamicObject loadedRelationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue(),MetaDataUtil.getEntityId(getAppId(), "task"),"tasksource,belongplantype");
                        DynamicObject relationTaskSource = loadedRelationTask.getDynamicObject("tasksource");
                        if (relationTaskSource != null){
                            task.set("tasksource",relationTaskSource.getPkValue());
                        }else {
                            DynamicObject planType = loadedRelationTask.getDynamicObject("belongplantype");
                            task.set("tasksource",planType);
                        }
                    }else {
                        DynamicObject planType = task.getDynamicObject("belongplantype");
                        if (planType != null){
                            task.set("tasksource",planType.getPkValue());
                        }else {
                            // With no relation task and no plan type, planid decides: a master
                            // plan supplies its majortype, a department plan maps to the DEPTPLAN
                            // major type, and anything else maps to PRIVATEPLAN.
                            Long planId = task.getLong("planid");
                            //看是否是总规财规
                            boolean isExist = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "masterplan"),planId);
                            if (isExist){
                                DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId,MetaDataUtil.getEntityId(getAppId(), "masterplan"),"majortype");
                                DynamicObject planMajorType = plan.getDynamicObject("majortype");
                                // A master plan with no majortype leaves the task without a
                                // source.
                                if (planMajorType != null){
                                    task.set("tasksource",planMajorType.getPkValue());
                                }
                            }else{
                                //判断是否是部门计划
                                isExist = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "deptplan"),planId);
                                if (isExist){
                                    // Example: a task with no source, no relation task and no plan
                                    // type, whose planid exists in deptplan, gets the primary key
                                    // of the major type whose plantype equals the DEPTPLAN value.
                                    task.set("tasksource",majorTypeMap.get(PlanTypeEnum.DEPTPLAN.getValue()).getPkValue());
                                }else {
                                    task.set("tasksource",majorTypeMap.get(PlanTypeEnum.PRIVATEPLAN.getValue()).getPkValue());
                                }
                            }


                        }
                    }
                }
            }
            // One save covers all loaded tasks, changed or not.
            SaveServiceHelper.save(tasks);
        }else if("synctasksourceandplantype".equals(operateKey)){  //同步计划类型和任务来源数据
            // All major types are loaded with every field that the copies below need.
            DynamicObject[] majorTypes = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "majortype"),
                    "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, group, description, plantypename, plantype, issysfield",
                    new QFilter[] {});
            // Each major type yields a task-source record and a plan-type record that reuse its
            // primary key, so the three entities share ids.
            for (DynamicObject majorType : majorTypes){
                Object pk = majorType.getPkValue();
                ILocaleString name = majorType.getLocaleString("name");
                DynamicObject taskSource = new DynamicObject(MetaDataUtil.getDT(getAppId(), "tasksource"));
                // Reusing the id lets the exists check below decide between update and insert, so
                // running the sync again updates instead of duplicating.
                taskSource.set("id",majorType.getPkValue());
                taskSource.set("name",name);
                taskSource.set("number",majorType.getString("number"));
                taskSource.set("enable",majorType.get("enable"));
                taskSource.set("status",majorType.get("status"));
                taskSource.set("group",majorType.getDynamicObject("group"));
                taskSource.set("creator",majorType.getDynamicObject("creator"));
                taskSource.set("createtime",majorType.get("createtime"));
                taskSource.set("modifier",majorType.getDynamicObject("modifier"));
                taskSource.set("modifytime",majorType.get("modifytime"));
                //查是否存在任务来源
                boolean isExist = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "tasksource"),pk.toString());
                if (isExist){
                    SaveServiceHelper.update(taskSource);
                }else {
                    SaveServiceHelper.save(new DynamicObject[]{taskSource});
                }
                //构造计划类型
                DynamicObject planType = new DynamicObject(MetaDataUtil.getDT(getAppId(), "plantype"));
                planType.set("id",majorType.getPkValue());
                planType.set("name",name);
                planType.set("number",majorType.getString("number"));
                planType.set("enable",majorType.get("enable"));
                planType.set("status",majorType.get("status"));
                planType.set("plantype",majorType.get("plantype"));
                planType.set("group",majorType.getDynamicObject("group"));
                planType.set("creator",majorType.getDynamicObject("creator"));
                planType.set("modifier",majorType.getDynamicObject("modifier"));
                planType.set("createtime",majorType.get("createtime"));
                planType.set("modifytime",majorType.get("modifytime"));
                //同样判断是否存在
                isExist = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "plantype"),pk.toString());
                if (isExist){
                    SaveServiceHelper.update(planType);
                }else {
                    SaveServiceHelper.save(new DynamicObject[]{planType});
                }
            }
        }
        else if("upgradecooperationdata".equals(operateKey)){
            // The remaining keys each delegate to one helper method.
            upgradeTaskData();
        }else if ("updatecompletedesc".equals(operateKey)){
            updateCompleteDesc();
        }else if ("updateadjustpretask".equals(operateKey)){
            updateAdjustTask();
        }else if ("updateachievementnodedata".equals(operateKey)){
            updateAchievementNode();
         }else if ("updatemeetassigntaskdata".equals(operateKey)){
            updatemeetassigntaskdata();
        }else if ("backupplanstatusforassigntask".equals(operateKey)){
            backUpPlanStatusForAssignTask();
        }
    }

    /***
     * 根据任务状态和是否最新，重新计算分配任务的计划状态
     */
    protected void backUpPlanStatusForAssignTask(){
        // Stays null when no task type carries the ASSIGNTASK number, and is passed into the load
        // as it is.
        QFilter typeFilter = null;
        QFilter taskTypeFilter = new QFilter("number", "=", TaskTypeEnum.ASSIGNTASK.getValue());
        DynamicObject taskType = BusinessDataServiceHelper
                .loadSingle(MetaDataUtil.getEntityId(getAppId(), "tasktype"), "id", new QFilter[] {taskTypeFilter});
        if (null != taskType) {
            typeFilter = new QFilter("tasktype", "=", taskType.getPkValue());
        }
        // Only status, islatest and planstatus are loaded, because the mapping below reads the
        // first two and writes the third.
        String selectedProperties = String.join(",","planstatus", "status", "islatest");
        DynamicObject[] taskArr = BusinessDataServiceHelper
                .load(MetaDataUtil.getEntityId(getAppId(), "task"), selectedProperties, new QFilter[] {typeFilter});
        // Mapping: TEMPSAVE gives CREATEING, UNCHECKED gives CHECKING, CHECKED with islatest
        // "true" gives PUBLISHED, and CHECKED with islatest "false" gives HISTORY. Any other
        // combination keeps the stored planstatus.
        for (DynamicObject task : taskArr){
            String status = task.getString("status");
            String isLatest = task.getString("islatest");
            // Status is compared ignoring case, but islatest must be exactly the string "true" or
            // "false".
            if(StringUtils.equalsIgnoreCase(status, StatusEnum.TEMPSAVE.getValue())){
                task.set("planstatus",PlanEnum.CREATEING.getValue());
            }
            if(StringUtils.equalsIgnoreCase(status, StatusEnum.UNCHECKED.getValue())){
                task.set("planstatus",PlanEnum.CHECKING.getValue());
            }
            if (StringUtils.equalsIgnoreCase(status, StatusEnum.CHECKED.getValue()) && StringUtils.equals("true",isLatest) ){
                task.set("planstatus",PlanEnum.PUBLISHED.getValue());
            }
            if (StringUtils.equalsIgnoreCase(status, StatusEnum.CHECKED.getValue()) && StringUtils.equals("false",isLatest) ){
                task.set("planstatus",PlanEnum.HISTORY.getValue());
            }
        }
        // Every loaded task is updated, including those whose planstatus did not change.
        SaveServiceHelper.update(taskArr);
    }

    /* 将上会任务与上会决策任务的关联关系写入，并统计上会分配任务数 */
    protected void updatemeetassigntaskdata(){
        //分配任务
        QFilter filter=new QFilter("status","=", StatusEnum.CHECKED.getValue());
        // The task-type condition is added only when an ASSIGNTASK task type exists; otherwise the
        // filter matches every checked task.
        QFilter taskTypeFilter = new QFilter("number", "=", TaskTypeEnum.ASSIGNTASK.getValue());
        DynamicObject taskType = BusinessDataServiceHelper
                .loadSingle(MetaDataUtil.getEntityId(getAppId(), "tasktype"), "id", new QFilter[] {taskTypeFilter});
        if (null != taskType) {
            filter.and(new QFilter("tasktype", "=", taskType.getPkValue()));
        }
        // Only the meeting link and the four fields copied from it are loaded.
        String selectedProperties = String.join(",","meettask", "tasksource", "tasktype","belongplantype", "project");
        DynamicObject[] assignTask = BusinessDataServiceHelper
                .load(MetaDataUtil.getEntityId(getAppId(), "task"), selectedProperties, new QFilter[] {filter});
        // Phase one: a checked assigned task copies tasksource, tasktype, belongplantype and
        // project from its meeting task; tasks without one keep their values.
        for (DynamicObject t:assignTask){
            DynamicObject meettask = t.getDynamicObject("meettask");
            if (null!=meettask){
                t.set("tasksource",meettask.getDynamicObject("tasksource"));
                t.set("tasktype",meettask.getDynamicObject("tasktype"));
                t.set("belongplantype",meettask.getDynamicObject("belongplantype"));
                t.set("project",meettask.getDynamicObject("project"));
            }
        }
        SaveServiceHelper.update(assignTask);

        // Phase two loads every task, since a null filter is passed, with only the meettask link.
        DynamicObject[] taskArray = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(getAppId(), "task"),
                "meettask", null);
        // Maps each task to the meeting task it points at; tasks with no link are left out.
        Map<DynamicObject,DynamicObject> meettaskMap = new HashMap<>();
        Arrays.stream(taskArray).filter(task->null!=task.get("meettask")).forEach(
                task->{
                    meettaskMap.put(task,task.getDynamicObject("meettask"));
                }
        );
        Set<Map.Entry<DynamicObject, DynamicObject>> entries = meettaskMap.entrySet();
        Iterator<Map.Entry<DynamicObject, DynamicObject>> iterator = entries.iterator();
        // Links that already point at the latest meeting task are removed through the iterator, so
        // only outdated links remain in the map.
        while (iterator.hasNext()){
            Map.Entry<DynamicObject, DynamicObject> next = iterator.next();
            DynamicObject meettask = next.getValue();
            if (DefaultEnum.YES.getValue().equals(meettask.get("islatest"))){
                iterator.remove();
            }
        }

        // A meeting task without a source task has no newer version to find; the loop below
        // leaves its links as they are.
        List<Object> sourceTaskIds = meettaskMap.values().stream()
                .filter(o -> o.getDynamicObject("sourcetask") != null)
                .map(o -> o.getDynamicObject("sourcetask").getPkValue()).collect(
                        Collectors.toList());
        // Together these filters find the latest checked task for each source task that an
        // outdated link refers to.
        QFilter latestFilter =
                new QFilter("islatest", "=", DefaultEnum.YES.getValue());
        QFilter sourceTaskFilter =
                new QFilter("sourcetask", "in", sourceTaskIds);
        QFilter statusFilter =
                new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        // The candidates are loaded with every task property because one of them replaces the old
        // meeting task on the link.
        DynamicObject[] latestMeettask = BusinessDataServiceHelper
                .load(MetaDataUtil.getEntityId(getAppId(), "task"),
                        TaskConstant.AllProperty,
                        new QFilter[] {latestFilter, sourceTaskFilter,
                                statusFilter});
        List<DynamicObject> taskList= new ArrayList<>();
        // The new iterator walks the same entry set, so it sees only the links kept after the
        // removals above.
        iterator = entries.iterator();
        while (iterator.hasNext()){
            Map.Entry<DynamicObject, DynamicObject> next = iterator.next();
            DynamicObject meettask = next.getValue();
            // A link is repointed to each candidate sharing its meeting task's source task. If
            // several candidates match, the last one stays set and the task is added once per
            // match.
            for(DynamicObject dynamicObject:latestMeettask){
                if (meettask.getDynamicObject("sourcetask")!=null &&dynamicObject.getDynamicObject("sourcetask")!=null){
                    if (meettask.getDynamicObject("sourcetask").getPkValue().equals(dynamicObject.getDynamicObject("sourcetask").getPkValue())){
                        DynamicObject task = next.getKey();
                        task.set("meettask",dynamicObject);
                        taskList.add(task);
                    }
                }
            }
        }
        // Saves only the tasks whose link changed.
        SaveServiceHelper.update(taskList.toArray(new DynamicObject[taskList.size()]));

        // Phase three counts, for each checked meeting-type task, how many checked tasks point at
        // it.
        statusFilter=new QFilter("status","=", StatusEnum.CHECKED.getValue());
        selectedProperties = String.join(",","id","meettask", "meetassigncount");
        DynamicObject[] allCheckedTasks = BusinessDataServiceHelper
                .load(MetaDataUtil.getEntityId(getAppId(), "task"),
                        selectedProperties, new QFilter[] {statusFilter});
        QFilter txTypeFilter = new QFilter("number","=",TransactionTypeEnum.MEETING.getValue());
        DynamicObject txType = BusinessDataServiceHelper.loadSingle(MetaDataUtil
                .getEntityId(getAppId(), "transactiontype"), "id", new QFilter[]{txTypeFilter});
        // The DB route of the transaction-type entity is used to query its multi-select table
        // directly with SQL.
        String routeKey = MetaDataUtil.getDT(getAppId(), "transactiontype").getDBRouteKey();
        // The table name is built from the app id; each row links a task to one transaction type,
        // and fbasedataid restricts the rows to the meeting type.
        String sql = " select fpkid,fentryid,fbasedataid from t_"+getAppId()+"_multitxtype where fbasedataid=? ";
        List<Object> paramsList = new ArrayList<>(1);
        List<MulitTxType> mulitTxTypes=new ArrayList<>();
        // Without a MEETING transaction type the list stays empty and no count is written.
        if(txType!=null){
            paramsList.add(txType.getPkValue());
            mulitTxTypes =
                    DB.query(new DBRoute(routeKey), sql, paramsList.toArray(new Object[paramsList.size()]),
                            new ResultSetHandler<List<MulitTxType>>() {
                                // Only fentryid is kept from each row; those values are matched
                                // against task primary keys below.
                                @Override
                                public List<MulitTxType> handle(ResultSet rs) throws Exception {
                                    List<MulitTxType> result = new ArrayList<>(10);
                                    while (rs.next()) {
                                        MulitTxType tx = new MulitTxType();
                                        tx.setfEntryId(rs.getLong("fentryid"));
                                        result.add(tx);
                                    }
                                    return result;
                                }
                            });
        }
        List<Long> taskIds = mulitTxTypes.stream().map(mt->mt.getfEntryId()).collect(
                Collectors.toList());
        for(DynamicObject allCheckedTask:allCheckedTasks){
            // List.contains uses equals, so a task matches only when its primary key equals one of
            // the Long entry ids.
            if(taskIds.contains(allCheckedTask.getPkValue())){
                Object pkValue = allCheckedTask.getPkValue();
                // Counts the checked tasks whose meettask key equals this task's key; unlinked
                // tasks map to 0L and so are never counted. Example: if checked tasks B and C both
                // link to meeting task A, A gets 2.
                long meetDecisionCount = Arrays.stream(allCheckedTasks)
                        .map(t -> t.getDynamicObject("meettask") == null ? 0L :
                                t.getDynamicObject("meettask").getPkValue()).filter(t -> pkValue.equals(t)).count();
                allCheckedTask.set("meetassigncount",meetDecisionCount);
            }
        }
        // Updates every checked task; tasks that are not of the meeting type keep their stored
        // count.
        SaveServiceHelper.update(allCheckedTasks);

    }
    /* 为成果节点任务补充成果类型的事务类型 */
    protected void updateAchievementNode(){
        // This first load only collects primary keys.
        DynamicObject[] taskArray = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(getAppId(), "task"),
                "", null);
        // The early return on no tasks also keeps the helper from reading tasks[0] of an empty
        // array.
        if (taskArray == null || taskArray.length == 0) {
            return;
        }
        // Reloads the same tasks by primary key against the full task type, so the edited and
        // saved objects carry the transactiontype collection.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(
                Arrays.stream(taskArray).map(DataEntityBase::getPkValue).toArray(),
                MetaDataUtil.getDT(getAppId(), "task"));
        upgradeAchievementNodedata(tasks);
        SaveServiceHelper.save(tasks);
    }

    /**
     * Adds the RESULT transaction type to every task flagged as an achievement node that does not
     * list it yet.
     */
    private void upgradeAchievementNodedata(DynamicObject[] tasks) {

        ORM orm = ORM.create();

        // The row type of the multi-select collection is read from the first task; every task has
        // the same entity type.
        DynamicObjectType multiTxDt =
                tasks[0].getDynamicObjectCollection("transactiontype")
                        .getDynamicObjectType();
        // One row id is generated per task and picked by array position, so ids belonging to
        // skipped tasks go unused.
        long[] multiTxPkids = orm.genLongIds(multiTxDt, tasks.length);
        QFilter filter =
                new QFilter("number", "=", TransactionTypeEnum.RESULT.getValue());
        // The RESULT transaction type is looked up once and reused for every task.
        DynamicObject resultTypeBaseData = BusinessDataServiceHelper
                .loadSingle(MetaDataUtil.getEntityId(getAppId(), "transactiontype"), "", new QFilter[]{filter});


        for (int index = 0; index < tasks.length; index++) {
            DynamicObject task = tasks[index];
            String achievementNode = task.getString("achievementnode");
            // Only tasks whose achievementnode equals the YES value are changed.
            if (!StringUtils.equals(DefaultEnum.YES.getValue(),achievementNode)) {
                continue;
            }
            DynamicObjectCollection transactionTypes = task.getDynamicObjectCollection("transactiontype");
            // Looks for an existing row whose fbasedataid_id equals the RESULT type's key, so
            // running the job again adds no duplicate.
            boolean isExist = transactionTypes.stream().map(tx -> tx.getLong("fbasedataid_id")).anyMatch(id -> id.equals(resultTypeBaseData.getPkValue()));
            DynamicObject bd = new DynamicObject(multiTxDt);
            if(!isExist){
                transactionTypes.add(initMultiData(bd, multiTxPkids[index],
                        resultTypeBaseData, resultTypeBaseData.getPkValue()));
            }
            // The collection, with any new row, is set back on the task before the caller saves.
            task.set("transactiontype", transactionTypes);

        }
    }

    protected  void updateCompleteDesc(){
        // Targets latest checked tasks that are not split tasks, meaning relationtask is 0.
        QFilter latestTaskFilter = new QFilter("islatest", "=", DefaultEnum.YES.getValue())
                .and("status", "=", StatusEnum.CHECKED.getValue())
                .and("relationtask", "=", 0);
        DynamicObject[] taskArray = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(getAppId(), "task"),
                "completedescription", new QFilter[] { latestTaskFilter });
        if (taskArray == null || taskArray.length == 0) {
            return;
        }
        for (DynamicObject task:taskArray){
            // Each task runs its own query for its latest checked report.
            QFilter taskid=new QFilter("task","=",task.getPkValue());
            QFilter taskreportStatus=new QFilter("billstatus","=",StatusEnum.CHECKED.getValue());
            QFilter latestFilter=new QFilter("latest","=",DefaultEnum.YES.getValue());
            QFilter filters[] ={taskid,taskreportStatus,latestFilter};
            DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil
                            .getEntityId(getAppId(), "taskreport"),
                    "reportdesc", filters);
            // The description is copied only when exactly one such report exists; with none or
            // several, completedescription stays as it is.
            if(taskReportObjs.length==1){
                task.set("completedescription",taskReportObjs[0].getString("reportdesc"));
            }
        }
        // All loaded tasks are saved, changed or not.
        SaveServiceHelper.save(taskArray);
    }

    private void upgradeTaskData(){
        // Same two-step load as for achievement nodes: keys first, then full objects by key.
        DynamicObject[] taskArray = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(getAppId(), "task"),
                "", null);
        if (taskArray == null || taskArray.length == 0) {
            return;
        }
        DynamicObject[] tasks = BusinessDataServiceHelper.load(
                Arrays.stream(taskArray).map(DataEntityBase::getPkValue).toArray(),
                MetaDataUtil.getDT(getAppId(), "task"));
        // The tasks are changed in memory and then saved together.
        upgradeCooperationData(tasks);
        SaveServiceHelper.save(tasks);
    }

    /**
     * Moves the single-select cooperation person and department into their multi-select
     * collections.
     */
    private void upgradeCooperationData(DynamicObject[] tasks) {

        ORM orm = ORM.create();

        // Row types for both collections are taken from the first task, which the caller
        // guarantees exists.
        DynamicObjectType multiPersonDt =
                tasks[0].getDynamicObjectCollection("multicooperationperson")
                        .getDynamicObjectType();
        DynamicObjectType multiDeptDt =
                tasks[0].getDynamicObjectCollection("multicooperationdept")
                        .getDynamicObjectType();

        // One person row id and one department row id per task, picked by array position.
        long[] multiPersonPkids = orm.genLongIds(multiPersonDt, tasks.length);
        long[] multiDeptPkids = orm.genLongIds(multiDeptDt, tasks.length);

        for (int index = 0; index < tasks.length; index++) {
            DynamicObject task = tasks[index];

            DynamicObject person = task.getDynamicObject("cooperationperson");   //单选
            DynamicObjectCollection multiPerson =
                    task.getDynamicObjectCollection("multicooperationperson");//多选

            // A set person replaces the whole multi-select collection with a single row holding
            // that person, so any earlier rows are dropped.
            if (person != null) {
                DynamicObjectCollection persons = new DynamicObjectCollection();
                DynamicObjectType dt = multiPerson.getDynamicObjectType();
                DynamicObject p = new DynamicObject(dt);
                persons.add(initMultiData(p, multiPersonPkids[index], person,
                        person.getPkValue()));
                task.set("multicooperationperson", persons);
            }
            // With no single person, the multi-select is cleared entirely if any row lacks its
            // base data. Example: rows [P1, empty] become null, while [P1, P2] are kept.
            if (person == null){   //如果多选里面基础资料字段为空则删掉
                if (multiPerson.size()>0){
                    boolean beError=false;
                    for (DynamicObject mulPer:multiPerson){
                        DynamicObject basedata = mulPer.getDynamicObject("fbasedataid");
                        if (basedata==null){
                            beError = true;
                            break;
                        }
                    }
                    if (beError){
                        task.set("multicooperationperson",null);
                    }
                }
            }


            DynamicObject dept = task.getDynamicObject("cooperationdept");   //单选
            DynamicObjectCollection multiDept = task.getDynamicObjectCollection("multicooperationdept");//多选
            // Departments follow the same rule as persons: a set single value replaces the
            // collection with one row.
            if (dept != null) {
                DynamicObjectCollection depts = new DynamicObjectCollection();
                DynamicObjectType dt = multiDept.getDynamicObjectType();
                DynamicObject d = new DynamicObject(dt);
                depts.add(initMultiData(d, multiDeptPkids[index], dept,
                        dept.getPkValue()));
                task.set("multicooperationdept", depts);
            }

            // With no single department, one row without base data clears the whole collection.
            if (dept==null){
                if (multiDept.size()>0){
                    boolean beError=false;
                    for (DynamicObject mulDept:multiDept){
                        DynamicObject basedata = mulDept.getDynamicObject("fbasedataid");
                        if (basedata==null){
                            beError=true;
                            break;
                        }
                    }
                    if (beError){
                        task.set("multicooperationdept",null);
                    }
                }
            }
        }
    }

    /**
     * Fills the row id, the base-data object and its id column on a multi-select row and returns
     * the same row so it can be added in one call.
     */
    private DynamicObject initMultiData(DynamicObject entity, Object pkId,
                                        Object basedata, Object basedataId){
        entity.set("pkid",pkId);
        entity.set("fbasedataid",basedata);
        entity.set("fbasedataid_id",basedataId);
        return entity;
    }

    //调整过的任务，需要将其前置任务指向前置任务的最新版本
    private void updateAdjustTask(){
        //对于调整任务，如果调整任务有前置任务，则需要判断前置任务有无最新的版本，如有，判断该版本是否为已调整任务，如有，则需要修复前置关系
        QFilter filter = new QFilter("relationtask", "=", 0L);//不是分解任务
        // Selects latest non-split tasks that have a predecessor.
        filter.and("islatest", "=", DefaultEnum.YES.getValue());//只取最新的任务，判断有无前置
        filter.and("pretask", "!=", 0L);//取到有前置任务的
        DynamicObject[] taskHasPre = BusinessDataServiceHelper
                .load(MetaDataUtil.getEntityId(getAppId(), "task"), "islatest,pretask", filter.toArray());

        // Groups tasks by the string key of their predecessor, so each outdated predecessor can
        // repoint all of its dependants at once.
        Map<String,List<DynamicObject>> pre2Task=new HashMap<>();
        //按前置任务分组
        for (DynamicObject task:taskHasPre){
            if (!pre2Task.containsKey(task.getDynamicObject("pretask").getPkValue().toString())){
                pre2Task.put(task.getDynamicObject("pretask").getPkValue().toString(),new ArrayList<>());
            }
            pre2Task.get(task.getDynamicObject("pretask").getPkValue().toString()).add(task);
        }
        // May hold the same id more than once when several tasks share a predecessor; the "in"
        // filter still matches each task once.
        List<Object>preIds = new ArrayList<>();//由于可能前置任务也发生过调整关系，这里要筛选出调整前的任务
        Arrays.stream(taskHasPre).forEach(task->preIds.add(task.getDynamicObject("pretask").getPkValue()));
        filter = new QFilter("relationtask", "=", 0L);//不是分解任务
        // Only predecessors that are no longer the latest version need repair.
        filter.and("islatest", "=", DefaultEnum.NO.getValue());//存在调整
        filter.and("id", "in", preIds);
        DynamicObject[] preTask = BusinessDataServiceHelper
                .load(MetaDataUtil.getEntityId(getAppId(), "task"), "sourcetask", filter.toArray());
        // With no outdated predecessor, the operation fails with a business exception instead of
        // saving nothing.
        if (preTask.length<=0){
            throw new KDBizException(ResManager.loadKDString("前置任务无需修复。", "DataBackupOp_1", "pccs-placs-opplugin", new Object[0]));
        }
        List<String> sourceTaskIds =new ArrayList<>();//返回的是调整前任务源，历史任务对应
        // The source task is what links an outdated predecessor to its newer versions.
        Arrays.stream(preTask).forEach(task->sourceTaskIds.add(task.getDynamicObject("sourcetask").getPkValue().toString()));
        filter = new QFilter("sourcetask", "in",sourceTaskIds);//历史任务对应的最新版本
        filter.and("islatest", "=", DefaultEnum.YES.getValue());
        Map<String,DynamicObject> change2Latest=new HashMap<>(10);
        DynamicObject[] latestPreTask = BusinessDataServiceHelper
                .load(MetaDataUtil.getEntityId(getAppId(), "task"), "sourcetask,prechangetask", filter.toArray());
        //按任务源索引最新版本
        for (DynamicObject task:latestPreTask){
            // Latest versions are indexed by their source task, which every version of a task
            // shares, so an outdated predecessor finds its replacement however often it changed.
            change2Latest.put(task.getDynamicObject("sourcetask").getPkValue().toString(),task);
        }
        //这里就可以为前置关系重新赋值
        for(DynamicObject task:preTask){
            // If no latest version shares this source task, latestPre is null and the dependants'
            // pretask is cleared.
            DynamicObject latestPre = change2Latest.get(task.getDynamicObject("sourcetask").getPkValue().toString());
            // This list is always found, because each outdated predecessor was loaded by an id
            // taken from the grouping keys.
            List<DynamicObject>  repairTask= pre2Task.get(task.getPkValue().toString());
            for(DynamicObject repair:repairTask){
                repair.set("pretask",latestPre);
            }
            // One update per predecessor writes back all tasks repointed to its latest version.
            SaveServiceHelper.update(repairTask.toArray(new DynamicObject[0]));
        }

    }

}
