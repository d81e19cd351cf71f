package kd.pccs.placs.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.utils.project.StageStatusHelper;
import kd.pccs.placs.business.utils.task.RiskColorUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.MajorTypeEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.enums.project.BudgetStageEnum;
import kd.pccs.placs.common.enums.project.ProjectStageEnum;
import kd.pccs.placs.common.enums.project.ProjectStatusEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.opplugin.base.BaseOp;

/**
 * @Description 汇报单 OP
 */
public class ProgressReportOp extends BaseOp {

    /**
     * Text form of full progress: setTaskProgressFields compares the integer percent with it as a
     * string, and createNewTaskReport writes it as the percent of auto-created reports.
     */
    private static final String PERCENT_OK = "100";

    /**
     * Fields listed here are loaded with the bills handed to the transaction handlers below; every
     * bill field read later in this class is named in this list, including the attachment
     * sub-field of achieveentity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keeps whatever fields the base class asks for before this class adds its own.
        super.onPreparePropertys(e);
        // -------------------------基础---------------------------
        e.getFieldKeys().add("task");
        //代办和我的汇报需要判断该条汇报是否修改了汇报内容和附件
        e.getFieldKeys().add("percent");
        e.getFieldKeys().add("completetime");
        e.getFieldKeys().add("huibaoperson");
        e.getFieldKeys().add("reportdesc");
        e.getFieldKeys().add("achieveentity");
        e.getFieldKeys().add("taskresultdocentry");
        e.getFieldKeys().add("resultname1");
        e.getFieldKeys().add("force1");
        e.getFieldKeys().add("frequency1");
        e.getFieldKeys().add("resultname1");
        e.getFieldKeys().add("resultdescription");
        e.getFieldKeys().add("resolutionentity");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("isleaf");
        e.getFieldKeys().add("sourcetask");
        e.getFieldKeys().add("taskpercent");//工程更新进度
        e.getFieldKeys().add("planstarttime1");// 工程更新开始时间
        e.getFieldKeys().add("planendtime1");// 工程更新结束时间
        e.getFieldKeys().add("expecttime");// 预计完成时间
        e.getFieldKeys().add("realendtime");//实际完成时间
        e.getFieldKeys().add("transactiontype");//交易类型
        e.getFieldKeys().add("tasksource");//任务来源
        e.getFieldKeys().add("islatest"); // 最新
        e.getFieldKeys().add("completionstatus");//完成状态
        e.getFieldKeys().add("achieveentity.attachmentfield"); // 成果明细附件、
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Keys compare without regard to case; any other key, such as unaudit, skips this dispatch
        // but still reaches processMeetingResolutionTask below.
        if (StringUtils.equalsIgnoreCase(operationKey, "submit")) {
            doSubmit(dataEntities);
        } else if (StringUtils.equalsIgnoreCase(operationKey, "unsubmit")) {
            doUnsubmit(dataEntities);
        } else if (StringUtils.equalsIgnoreCase(operationKey, "audit")) {
            doAudit(dataEntities);
        }

        // Called for every key after the dispatch, so on submit the no-change check in doSubmit
        // has already passed before resolution rows get their new status and completion status.
        processMeetingResolutionTask(dataEntities, operationKey);
    }

    /**
     * Works bill by bill: first the no-change check against the last complete manual report, then
     * the feasibility stage update; an exception on one bill ends the loop for the rest.
     */
    protected void doSubmit(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            //按钮 【提交】 新增控制
            // 1.如果最新汇报是非自动汇报，则判断控制点1：

            // 如果所选的任务存在最新汇报信息，汇报内容和附件都不能和最新汇报相同，否则提示：本次汇报未做修改，提交失败。
            // 2.如果最新汇报是自动汇报，则跳过控制点1；
            DynamicObject task = bill.getDynamicObject("task");

            // Together these five filters pick the task's report that is latest, at 100 percent,
            // in billstatus C and not auto-completed; when the latest report was auto-completed
            // none matches, lastReport is null and the whole comparison is skipped.
            QFilter noComFilter = new QFilter("autocomplete", QCP.equals, false);
            QFilter latestFilter = new QFilter("latest", QCP.equals, true);
            QFilter percentFilter = new QFilter("percent", QCP.equals, 100);
            QFilter taskIdFilter = new QFilter("task", QCP.equals, task.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", QCP.equals, "C");

            // loadSingle gives null when nothing matches, which is the only way the check below is
            // skipped.
            DynamicObject lastReport = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "taskreport"), "id,task,percent,autocomplete,latest,reportdesc,achieveentity.attachmentfield,resolutionentity.name", new QFilter[]{noComFilter, latestFilter, percentFilter, taskIdFilter, statusFilter});
            if (lastReport != null) {
                // 上次汇报描述
                String preReportDesc = lastReport.getString("reportdesc");

                //附件面板中附件名称
                String selectProperties = "fid,fattachmentname";
                // Panel attachments are tied to a report by its id as text and by the taskreport
                // entity id; only files in the panel keyed attachmentpanel are compared.
                QFilter preInterIdFilter = new QFilter("finterid", QCP.equals, String.valueOf(lastReport.getPkValue()));
                QFilter billTypeFilter = new QFilter("fbilltype", QCP.equals, MetaDataUtil.getEntityId(getAppId(), "taskreport"));
                QFilter panelFilter = new QFilter("fattachmentpanel", QCP.equals, "attachmentpanel");
                DynamicObject[] preAttachmentsInPanel = BusinessDataServiceHelper.load("bos_attachment", selectProperties, new QFilter[]{preInterIdFilter, billTypeFilter, panelFilter});
                // Only file names are compared, so replacing a panel file with another file of the
                // same name still counts as no change.
                Set<String> prePanelNameSet = Arrays.stream(preAttachmentsInPanel).map(o -> o.getString("fattachmentname")).collect(Collectors.toSet());
                //附件字段字段中附件名称
                DynamicObjectCollection preAchieveentity = (DynamicObjectCollection) lastReport.get("achieveentity");
                // One name set per achieveentity row, kept in row order so the previous and
                // current rows can be paired by index below.
                List<Set<String>> preAttachNameList = new ArrayList<>(10);
                for (int i = 0; i < preAchieveentity.size(); i++) {
                    DynamicObject row = preAchieveentity.get(i);
                    DynamicObjectCollection attachmentfield = (DynamicObjectCollection) row.get("attachmentfield");
                    Set<String> fieldnameSet = new HashSet<>(16);
                    for (int j = 0; j < attachmentfield.size(); j++) {
                        DynamicObject attach = attachmentfield.get(j);
                        // Each attachment entry points at attachment base data through
                        // fbasedataid, and the file name is read from that object.
                        String attachName = ((DynamicObject) attach.get("fbasedataid")).get("name").toString();
                        fieldnameSet.add(attachName);
                    }
                    preAttachNameList.add(fieldnameSet);
                }

                //工程更新
                DynamicObjectCollection lastResolutions = (DynamicObjectCollection) lastReport.get("resolutionentity");

                // The current values are gathered the same way as the previous ones, so both sides
                // of each comparison use the same rules.
                String curReportDesc = bill.getString("reportdesc");
                //附件面板中附件名称
                QFilter curInterIdFilter = new QFilter("finterid", QCP.equals, String.valueOf(bill.getPkValue()));
                // Same panel query as for the earlier report, but keyed by the current bill's id;
                // the bill type and panel filters are reused.
                DynamicObject[] curAttachmentsInPanel = BusinessDataServiceHelper.load("bos_attachment", selectProperties, new QFilter[]{curInterIdFilter, billTypeFilter, panelFilter});
                Set<String> curPanelNameSet = Arrays.stream(curAttachmentsInPanel).map(o -> o.getString("fattachmentname")).collect(Collectors.toSet());
                //附件字段字段中附件名称
                DynamicObjectCollection curAchieveentity = (DynamicObjectCollection) bill.get("achieveentity");
                // Built exactly like preAttachNameList so that index i means the same
                // achieveentity row on both sides.
                List<Set<String>> curAttachNameList = new ArrayList<>(10);
                for (int i = 0; i < curAchieveentity.size(); i++) {
                    DynamicObject row = curAchieveentity.get(i);
                    DynamicObjectCollection attachmentfield = (DynamicObjectCollection) row.get("attachmentfield");
                    Set<String> fieldnameSet = new HashSet<>(16);
                    for (int j = 0; j < attachmentfield.size(); j++) {
                        DynamicObject attach = attachmentfield.get(j);
                        String attachName = ((DynamicObject) attach.get("fbasedataid")).get("name").toString();
                        fieldnameSet.add(attachName);
                    }
                    curAttachNameList.add(fieldnameSet);
                }
                //工程更新
                DynamicObjectCollection curResolutions = (DynamicObjectCollection) bill.get("resolutionentity");

                // 和上次汇报或定稿汇报比较
                // 描述
                boolean beSameDesc = true;
                // Exact string comparison; any edit to the description text, even a single added
                // space, counts as a change and lets the submit through.
                if (!preReportDesc.equals(curReportDesc)) {
                    beSameDesc = false;
                }
                //附件面板
                boolean beSamePanelName = true;
                // One-way check: the panel counts as unchanged when every current name is among
                // the previous names; previous {a, b} with current {a} is unchanged, while current
                // {a, c} is a change.
                if (!prePanelNameSet.containsAll(curPanelNameSet)) {
                    beSamePanelName = false;
                }

                // 附件
                boolean beSameFieldName = true;
                // Rows are matched by index. Each current row's names must all appear in the
                // previous row at the same position. Another number of rows is a change.
                if (preAttachNameList.size() == curAttachNameList.size()) {
                    for (int i = 0; i < preAttachNameList.size(); i++) {
                        Set<String> preNameSet = preAttachNameList.get(i);
                        Set<String> curNameSet = curAttachNameList.get(i);
                        if (!preNameSet.containsAll(curNameSet)) {
                            beSameFieldName = false;
                            break;
                        }
                    }
                } else {
                    beSameFieldName = false;
                }

                //工程更新
                boolean beSameResolutions = false;
                // Resolutions count as unchanged only when both reports have none; one resolution
                // row on either side makes the report count as changed, whatever the rows contain.
                if ((lastResolutions == null || lastResolutions.isEmpty()) && (curResolutions == null || curResolutions.isEmpty())) {
                    beSameResolutions = true;
                }
                // All four parts must match for the submit to be refused; a change in any single
                // part lets the bill through.
                if (beSameDesc && beSameFieldName && beSamePanelName && beSameResolutions) {
                    // Thrown for the first unchanged bill, so that bill and every bill after it in
                    // the batch are not processed.
                    throw new KDBizException(ResManager.loadKDString("本次汇报未做修改，提交失败。", "ProgressReportOp_13", "pccs-placs-opplugin", new Object[]{}));
                }

            }

            // 2.针对可研阶段任务分支逻辑处理：提交后，通过业务事件，将可研阶段状态变更为【可研审批中】

            //判断任务中的专业类型是否为： 可研阶段
            DynamicObject majortype = task.getDynamicObject("majortype");
            DynamicObject project = task.getDynamicObject("project");
            // Only a task with both a project and a major type whose number equals the feasibility
            // study value moves the project's feasibility stage to approval in progress.
            if (project != null && majortype != null && StringUtils.equals(majortype.getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                // 将可研阶段状态变更为【可研审批中】
                reportChangeStatus(project, ProjectStatusEnum.APPROVAL_IN);
            }
        }
    }

    /**
     * 会议纪要任务的处理逻辑
     *
     * @param dataEntities
     * @param operationKey
     */
    protected void processMeetingResolutionTask(DynamicObject[] dataEntities, String operationKey) {
        // Runs first for every operation, so the submit and audit steps below see the rows with
        // their new status already set.
        changeTaskStatus(dataEntities, operationKey); // 修改任务的状态

        // 提交
        if (StringUtils.equalsIgnoreCase("submit", operationKey)) {
            // On submit the result-detail check can throw before any completion status is written
            // to the rows.
            checkExistResultDoc(dataEntities); // 判断任务的交易类型是否有结果文档，如果是则判断是否录入了成果明细，没有录入提示错误
            updateTaskCompleteStatus(dataEntities); // 更新任务的完成状态

            // 审核
        } else if (StringUtils.equalsIgnoreCase("audit", operationKey)) {
            // On audit the stored tasks whose ids match the resolution rows get new risk colours,
            // and the task's meeting count grows by the row count.
            riskColorSet(dataEntities);//风险预警颜色设置
            setMeettaskCount(dataEntities, true); // 对应的任务增加会议任务的个数

            // 反审核
        } else if (StringUtils.equalsIgnoreCase("unaudit", operationKey)) {
            // Undoes the audit increment by the current number of resolution rows.
            setMeettaskCount(dataEntities, false); // 对应的任务减少会议任务的个数
        }
    }

    /**
     * 判断任务的交易类型是否有结果文档，如果是则判断是否录入了成果明细，没有录入提示错误
     *
     * @param dataEntities 当前提交的数据
     */
    protected void checkExistResultDoc(DynamicObject[] dataEntities) {
        // For each resolution row, looks at its transaction types; if any has the result number,
        // the row must have at least one result detail row.
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection tasks = bill.getDynamicObjectCollection("resolutionentity");

            // Bills without resolution rows need no check.
            if (tasks.size() <= 0) continue;
            // 是否含有结果文档的判断条件
            for (int i = 0; i < tasks.size(); i++) {

                // Reset for every row, so one row's result type never carries over to the next.
                boolean hasResultDoc = false; // 是否含有结果文档
                DynamicObjectCollection txCollect = tasks.get(i).getDynamicObjectCollection("transactiontype");
                for (DynamicObject tx : txCollect) {
                    // Each selected type is loaded by its base data id to read its number; this is
                    // one load per type per row.
                    Long baseDataId = tx.getLong("fbasedataid_id");
                    DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                    // A match sets the flag but the loop goes on, so every selected type of the
                    // row is still loaded.
                    if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                        hasResultDoc = true;
                    }
                }

                // 是否含有结果文档的判断
                if (hasResultDoc) {
                    DynamicObjectCollection resultDocCollection = tasks.get(i).getDynamicObjectCollection("taskresultdocentry");
                    if (resultDocCollection.size() <= 0) {
                        // The message shows a 1-based row number: the third row (i = 2) is
                        // reported as row 3.
                        String msg = String.format(ResManager.loadKDString("请录入会议决议第%s行：“成果明细”。", "ProgressReportOp_14", "pccs-placs-opplugin", new Object[]{}), i + 1);
                        throw new KDBizException(msg);
                    }
                }

            }
        }
    }

    /**
     * 任务对应会议任务个数的增减
     *
     * @param dataEntities
     * @param add
     */
    protected void setMeettaskCount(DynamicObject[] dataEntities, boolean add) {
        // Changes the reported task's stored meetassigncount by the number of resolution rows on
        // the bill, adding on audit and subtracting on unaudit.
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection tasks = bill.getDynamicObjectCollection("resolutionentity");
            DynamicObject task = bill.getDynamicObject("task");
            // Reloads the task from the store, so the count starts from the saved value rather
            // than the copy held on the bill.
            task = BusinessDataServiceHelper.loadSingle(task.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "task"));
            if (task != null) {
                // For example a stored count of 2 and a bill with 3 rows gives 5 after audit and 2
                // again after unaudit.
                if (add) task.set("meetassigncount", task.getInt("meetassigncount") + tasks.size());
                else task.set("meetassigncount", task.getInt("meetassigncount") - tasks.size());
                // Saved once per bill, so two bills on the same task each reload and update it in
                // turn.
                SaveServiceHelper.update(new DynamicObject[]{task});
            }
        }
    }

    /**
     * 更新任务的完成状态，设置新的会议纪要生成的任务的完成状态
     *
     * @param dataEntities 当前提交的数据
     */
    protected void updateTaskCompleteStatus(DynamicObject[] dataEntities) {
        // Sets completionstatus on each resolution row of each bill from its progress and dates;
        // the rows are changed on the bill itself, not as stored tasks.
        BigDecimal oneHundred = BigDecimal.valueOf(100);
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection tasks = bill.getDynamicObjectCollection("resolutionentity");
            for (DynamicObject task : tasks) {
                BigDecimal percent = task.getBigDecimal("taskpercent");
                // Rows already at 100 keep whatever completion status they have.
                if (percent.compareTo(oneHundred) == 0) continue;
                Date planStartTime = task.getDate("planstarttime1");
                Date planEndTime = task.getDate("planendtime1");
                Date expectTime = task.getDate("expecttime"); // 预计完成时间
                // The current date is read for each row; compareByDay compares by calendar day
                // only.
                Date currentDate = new Date();
                //a.如工程完成进度=0且当前日期<计划开始时间，则任务完成状态为：未开始
                if (DateUtil.compareByDay(planStartTime, currentDate) > 0 && percent.compareTo(BigDecimal.ZERO) == 0) {
                    task.set("completionstatus", CompletionStatusEnum.UNSTART.getValue());
                    continue;
                    //c.如工程完成进度>0且预计完成时间>计划结束时间则任务完成状态为：预计延迟完成
                } else if (expectTime != null && DateUtil.compareByDay(expectTime, planEndTime) > 0 && percent.compareTo(BigDecimal.ZERO) > 0) {
                    task.set("completionstatus", CompletionStatusEnum.ESTIMATEDELAY.getValue());
                    continue;
                    //d.如当前日期＞计划结束时间，则任务完成状态为：已逾期
                } else if (DateUtil.compareByDay(planEndTime, currentDate) < 0) {
                    task.set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
                    continue;
                    //b.完成条件以外的情况适用该业务场景，任务完成状态为：进行中
                } else {
                    // All remaining rows, such as progress 40 with plan end still ahead and no
                    // later expected time, are in progress.
                    task.set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
                }
            }
        }
    }


    /**
     * 修改任务的状态 当提交的时候将任务的状态改为未审核，是否末级是为是 当审核的时候将任务的状态改为已审核，最新更新为是， 其他操作时将任务的状态改为暂存
     *
     * @param dataEntities 当前提交的数据
     * @param operationKey
     */
    protected void changeTaskStatus(DynamicObject[] dataEntities, String operationKey) {
        // Sets the status of every resolution row from the operation key; unlike the other steps
        // it runs for every key, not only submit, audit and unaudit.
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection tasks = bill.getDynamicObjectCollection("resolutionentity");
            for (DynamicObject task : tasks) {
                // 提交
                if (StringUtils.equalsIgnoreCase("submit", operationKey)) {
                    // Submit marks each row unchecked and a leaf.
                    task.set("status", StatusEnum.UNCHECKED.getValue());
                    task.set("isleaf", DefaultEnum.YES.getValue());
                    continue;
                    // 审核
                } else if (StringUtils.equalsIgnoreCase("audit", operationKey)) {
                    // Audit marks each row checked and latest; a row without a source task gets
                    // itself as its source task.
                    task.set("status", StatusEnum.CHECKED.getValue());
                    DynamicObject sourceTask = task.getDynamicObject("sourcetask");
                    if (null == sourceTask) {
                        task.set("sourcetask", task);
                    }
                    task.set("islatest", DefaultEnum.YES.getValue());
                    continue;
                    // 其他操作
                } else {
                    // Any other key, including unsubmit and unaudit, sets each row back to
                    // temporary save.
                    task.set("status", StatusEnum.TEMPSAVE.getValue());
                }
            }
        }
    }

    /**
     * 风险预警颜色设置
     *
     * @param dataEntities
     */
    protected void riskColorSet(DynamicObject[] dataEntities) {
        // Loads the stored tasks matching each bill's resolution rows, recolours them and saves
        // them, one bill at a time.
        for (DynamicObject bill : dataEntities) {
            //获取子任务（会议纪要的任务）
            DynamicObjectCollection meettasks = bill.getDynamicObjectCollection("resolutionentity");
            // The ids of the resolution rows select the stored tasks; an empty row list gives an
            // empty id set.
            Set<Object> taskIds = meettasks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            //查询对应的任务
            StringBuilder selectors = new StringBuilder();
            // Only these fields are loaded, and these loaded tasks are what the update below
            // writes back.
            selectors.append("id").append(',').append("controllevel").append(',').append("planendtime").append(',').append("riskcolor")
                    .append(',').append("islatest").append(',').append("sourcetask").append(',').append("prechangetask")
                    .append(',').append("tasktype").append(',').append("project").append(',').append("belongplantype")
                    .append(',').append("planid");
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                    selectors.toString(), new QFilter[]{new QFilter("id", QCP.in, taskIds)});
            // The colour helper works on the loaded array in place before it is saved.
            RiskColorUtil.setColor(getAppId(), tasks, true);
            SaveServiceHelper.update(tasks);
        }
    }


    /**
     * Builds a show parameter for the assigntask form, passing the first bill's task id when there
     * is one; the bill array must not be empty because index 0 is read.
     */
    protected void doAddAssignTask(DynamicObject[] dataEntities) {
        DynamicObject task = dataEntities[0].getDynamicObject("task");
        Map<String, Object> map = new HashMap<>();
        map.put("formId", MetaDataUtil.getEntityId(getAppId(), "assigntask"));
        if (null != task) {
            map.put("taskId", task.getPkValue());
        }

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.setAppId(getAppId());
    }

    /**
     * 变更可行性阶段状态
     *
     * @param project               项目
     * @param approvalIn 可研状态枚举
     */
    protected void reportChangeStatus(DynamicObject project, ProjectStatusEnum approvalIn) {
        // Always targets the feasibility study stage of the given project; doUnsubmit passes null
        // as the status.
        StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, approvalIn);
    }

    // 反提交
    protected void doUnsubmit(DynamicObject[] dataEntities) {
        // For each bill on a feasibility study task, clears the project's feasibility stage status
        // when the project has no version 1.0 budget of the preset stage in audited or unchecked
        // status.
        for (DynamicObject bill : dataEntities) {
            //判断任务中的专业类型是否为： 可研阶段
            DynamicObject task = bill.getDynamicObject("task");
            DynamicObject majortype = task.getDynamicObject("majortype");
            DynamicObject project = task.getDynamicObject("project");
            if (project != null && majortype != null && StringUtils.equals(majortype.getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                //判断该项目是否还存在已提交或审批通过的【可行性研究报告】
                DynamicObject[] budgetStage = BusinessDataServiceHelper.load("pmbs_budgetstage", "id", new QFilter[]{new QFilter("number", QCP.equals, BudgetStageEnum.PREINSTALL_2.getValue())});
                QFilter budgetStageFilter = new QFilter("budgetstage", QCP.equals, budgetStage[0].getPkValue());
                QFilter versionFilter = new QFilter("version", QCP.equals, BigDecimal.valueOf(1.0));
                QFilter statusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                // The or joins only the two status filters; the other filters in the array are
                // combined with them as and.
                statusFilter.or(new QFilter("billstatus", QCP.equals, StatusEnum.UNCHECKED.getValue()));
                DynamicObject[] budget = BusinessDataServiceHelper.load("pmas_budget", "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, " +
                        "org, name, project, version, sourcetype, issys, type, description, isvalid, currency, totalamount, group, budgetstage, presamount, " +
                        "prevamount, schangeamount, vchangeamount", new QFilter[]{budgetStageFilter, versionFilter, statusFilter, new QFilter("project", QCP.equals, project.getPkValue())});
                //如无，则清空可研阶段状态
                if (budget == null || budget.length < 1) {
                    // The status is cleared only when no such budget exists; otherwise it is left
                    // unchanged.
                    reportChangeStatus(project, null);
                }

            }
        }
    }

    // 审核
    protected void doAudit(DynamicObject[] dataEntities) {
        // reportTaskList gathers every task to save, parents included; reportRecordMap maps each
        // auto-completed parent (or its related task) to the new report made for it.
        List<DynamicObject> reportTaskList = new ArrayList<>();
        //有可能自动汇报的是父级任务，也需要更新父级任务的信息
        Map<DynamicObject, DynamicObject> reportRecordMap = new HashMap<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject task = (DynamicObject) dataEntity.get("task");
            // The task is reloaded from the store, so the fields written below start from saved
            // values, not from the bill's copy.
            DynamicObject reportTask = BusinessDataServiceHelper.loadSingle(task.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "task"));
            // Fills the list and the map for this bill; later bills see what earlier bills added.
            updataTaskField(dataEntity, reportTaskList, reportRecordMap, reportTask);
            // 更新被本任务汇报的任务的最新标识
            updateTaskReportRecordStatus(reportTask.getPkValue(), dataEntity.getPkValue());
        }
        // 保存更新父级任务数据后的，对应的任务汇报数据
        Collection<DynamicObject> reportRecords = reportRecordMap.values();
        if (reportRecords != null && !reportRecords.isEmpty()) {
            // Auto-created parent reports are saved first; then each parent's other reports lose
            // their latest flag.
            SaveServiceHelper.save(reportRecords.toArray(new DynamicObject[reportRecords.size()]));
        }
        // 更新汇报数据的最新标识
        for (Map.Entry<DynamicObject, DynamicObject> entry : reportRecordMap.entrySet()) {
            updateTaskReportRecordStatus(entry.getKey().getPkValue(), entry.getValue().getPkValue());
        }
        // All tasks are saved once, after every bill has been processed.
        SaveServiceHelper.save(reportTaskList.toArray(new DynamicObject[reportTaskList.size()]));

        // Runs after the save and copies progress from the in-memory tasks in reportTaskList,
        // parents included, onto the tasks that relate to them.
        updateRelateTaskData(reportTaskList);
    }

    /**
     * 更新汇报对应的任务字段
     *
     * @param dataEntity    汇报信息数据
     * @param reportTaskList      保存汇报数据更新的任务数据
     * @param reportRecordMap 父级任务对应的汇报数据，key为父级任务(或关联关系)，value为汇报信息
     * @param reportTask    任务汇报对应的任务信息
     */
    protected void updataTaskField(DynamicObject dataEntity, List<DynamicObject> reportTaskList, Map<DynamicObject, DynamicObject> reportRecordMap, DynamicObject reportTask) {
        // Applies one bill to its task: sets the risk colour, climbs parents when the bill is at
        // 100, writes the description and result count, and sets progress fields unless the
        // reporter is a co-helper who is not the sharer.
        int percent = dataEntity.getInt("percent");
        // Index where this bill's tasks start in the shared list; if earlier bills added 3 tasks
        // it is 3, so the sublist passed below holds only tasks added by this call.
        int firstTask = reportTaskList.size();
        String reportPerson = dataEntity.getString("huibaoperson");

        // 风险预警颜色
        riskWarningSet(dataEntity, reportTask);

        // 完成进度为 100%
        if (percent == 100) {
            // 进度是 100，找父级任务，更新父级任务对应的任务数据
            DynamicObject curReportTask = reportTask;
            // 向上层查找父级任务，循环更新父级任务数据是否100%，如果不是，更新父级任务数据，并做相应处理
            while (curReportTask != null) {
                DynamicObject parentTask = curReportTask.getDynamicObject("parent");
                if (parentTask == null) {
                    break;
                }

                // 重新从数据库加载一次数据，即最新数据
                parentTask = BusinessDataServiceHelper.loadSingle(parentTask.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "task"));

                DynamicObject plan = null;
                DynamicObjectCollection taskEntry = null;

                // 获取任务所属计划类型
                DynamicObject belongPlanType = curReportTask.getDynamicObject("belongplantype");
                // The plan type comes from the current task, not the parent; it decides which plan
                // bill holds the sibling rows.
                belongPlanType = BusinessDataServiceHelper.loadSingle(belongPlanType.getPkValue(), MetaDataUtil.getDT(getAppId(), "plantype"));
                String planType = belongPlanType.getString("plantype");
                String planId = curReportTask.getString("planid");

                // Master, special and department plans list tasks in taskentity, while a private
                // plan uses entryentity; any other plan type leaves plan null.
                if (StringUtils.equals(planType, PlanTypeEnum.MAINPLAN.getValue())) {
                    plan = BusinessDataServiceHelper.loadSingle(planId, MetaDataUtil.getEntityId(getAppId(), "masterplan"));
                    taskEntry = plan.getDynamicObjectCollection("taskentity");
                } else if (StringUtils.equals(planType, PlanTypeEnum.MAJORPLAN.getValue())) {
                    plan = BusinessDataServiceHelper.loadSingle(planId, MetaDataUtil.getEntityId(getAppId(), "specialplan"));
                    taskEntry = plan.getDynamicObjectCollection("taskentity");
                } else if (StringUtils.equals(planType, PlanTypeEnum.DEPTPLAN.getValue()) || StringUtils.equals(planType, PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
                    plan = BusinessDataServiceHelper.loadSingle(planId, MetaDataUtil.getEntityId(getAppId(), "deptplan"));
                    taskEntry = plan.getDynamicObjectCollection("taskentity");
                } else if (StringUtils.equals(planType, PlanTypeEnum.PRIVATEPLAN.getValue())) {
                    plan = BusinessDataServiceHelper.loadSingle(planId, MetaDataUtil.getEntityId(getAppId(), "personplan"));
                    taskEntry = plan.getDynamicObjectCollection("entryentity");
                }

                if (plan != null) {
                    //查询是否所有的下级子任务都完成了
                    List<DynamicObject> sonTaskList = new ArrayList<>();
                    for (DynamicObject task : taskEntry) {
                        long pid = task.getLong("pid");
                        // Siblings are rows with the same parent id, leaving out the current task;
                        // ids are compared as unboxed longs.
                        if (pid == (Long) parentTask.getPkValue() && ((Long) task.getPkValue()).longValue() != ((Long) curReportTask.getPkValue()).longValue()) {
                            sonTaskList.add(task);
                        }
                    }
                    // With no sibling the current task is the only child, so the parent is updated
                    // at once.
                    if (!sonTaskList.isEmpty()) {
                        boolean isSonTaskComplete = true;
                        for (DynamicObject sonTask : sonTaskList) {
                            int sonTaskPercent = sonTask.getInt("percent");
                            // A single sibling below 100 ends the climb; the parent keeps its
                            // progress.
                            if (sonTaskPercent != 100) {
                                isSonTaskComplete = false;
                                break;
                            }
                        }
                        if (isSonTaskComplete) {
                            // 所有下级子任务都完成
                            // 所有子任务都完成情况下，再更新父级任务，保留父级任务，供后续判断用
                            curReportTask = updateParentTask(dataEntity, reportTaskList, reportRecordMap, parentTask);
                        } else {
                            // 直接退出该循环
                            break;
                        }
                    } else {
                        // 直接更新父级任务
                        curReportTask = updateParentTask(dataEntity, reportTaskList, reportRecordMap, parentTask);
                    }
                }

            }

        } else {
            // 不足 100，实际完成时间置为空，防止汇报增加了进度变为100，这时实际完成时间会有数值，这时候应该校验掉
            reportTask.set("realendtime", null);
        }

        DynamicObject sharer = reportTask.getDynamicObject("sharer");
        // The reporter counts as sharer when the signed-in user's id equals the sharer's id.
        boolean reporterIsSharer = sharer != null && sharer.getString("id").equals(RequestContext.get().getUserId());

        reportTask.set("completedescription", dataEntity.getString("reportdesc"));

        setResultdocField(dataEntity, reportTask);
        // Added after any parents, so the sublist from firstTask holds the parents added above
        // followed by the reported task.
        reportTaskList.add(reportTask);

        // 汇报人是共享人或不是协办人时，更新任务表相关进度的字段
        if (reporterIsSharer || !StringUtils.containsIgnoreCase(reportPerson, ResManager.loadKDString("协办人", "ProgressReportOp_0", "pccs-placs-opplugin", new Object[]{}))) {
            // Parents are only added when the bill is at 100, so every task in this sublist gets
            // percent 100 in that case.
            setTaskProgressFields(dataEntity, reportTaskList.subList(firstTask, reportTaskList.size()), percent);
        }

    }

    /**
     * 更新父级任务(或关联关系)信息
     *
     * @param dataEntity
     * @param reportTaskList
     * @param reportRecordMap
     * @param parentTask
     * @return
     */
    protected DynamicObject updateParentTask(DynamicObject dataEntity, List<DynamicObject> reportTaskList, Map<DynamicObject, DynamicObject> reportRecordMap, DynamicObject parentTask) {
        // 找父级任务关联的最新任务
        DynamicObject relateTask = parentTask.getDynamicObject("relationtask");
        // Without a relationtask the parent itself is updated; otherwise the latest version of the
        // related task takes its place.
        if (relateTask == null) {
            int parentPercent = parentTask.getInt("percent");
            // A parent already at 100 is not changed or added to the list, but it is still
            // returned so the climb goes on from it.
            if (parentPercent != 100) {
                // The parent takes the bill's completion time as its real end time; its percent is
                // set later in setTaskProgressFields.
                parentTask.set("realendtime", dataEntity.getDate("completetime"));
                parentTask.set("completedescription", ResManager.loadKDString("下级子任务都完成，自动更新父级任务状态为完成。", "ProgressReportOp_1", "pccs-placs-opplugin", new Object[]{}));
                // 风险预警颜色
                riskWarningSet(dataEntity, parentTask);

                // 更新数据
                reportTaskList.add(parentTask);
                // The new report is only built here; doAudit saves it and then clears the latest
                // flag on the parent's other reports.
                DynamicObject taskReport = createNewTaskReport(parentTask);
                reportRecordMap.put(parentTask, taskReport);

                //判断父级任务的专业类型是否为：可研阶段，如果是，则通过业务事件，变更可研阶段状态为：可研审批中
                DynamicObject majortype = parentTask.getDynamicObject("majortype");
                DynamicObject project = parentTask.getDynamicObject("project");
                if (project != null && majortype != null && StringUtils.equals(majortype.getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                    reportChangeStatus(project, ProjectStatusEnum.APPROVAL_IN);
                }
            }

        } else {
            // 父级任务有新任务
            // 重新加载使用最新数据
            relateTask = BusinessDataServiceHelper.loadSingle(relateTask.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "task"));
            // When the related task is itself latest, it is updated and returned in place of the
            // parent.
            if (relateTask.getBoolean("islatest")) {
                int relatePercent = relateTask.getInt("percent");
                if (relatePercent != 100) {
                    relateTask.set("realendtime", dataEntity.getDate("completetime"));
                    relateTask.set("completedescription", ResManager.loadKDString("下级子任务都完成，自动更新父级任务状态为完成。", "ProgressReportOp_1", "pccs-placs-opplugin", new Object[]{}));

                    // 风险预警颜色
                    riskWarningSet(dataEntity, relateTask);

                    // 更新数据
                    reportTaskList.add(relateTask);
                    DynamicObject taskReport = createNewTaskReport(relateTask);
                    reportRecordMap.put(relateTask, taskReport);

                    //判断父级任务的专业类型是否为：可研阶段，如果是，则通过业务事件，变更可研阶段状态为：可研审批中
                    DynamicObject majortype = relateTask.getDynamicObject("majortype");
                    DynamicObject project = relateTask.getDynamicObject("project");
                    if (project != null && majortype != null && StringUtils.equals(majortype.getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                        reportChangeStatus(project, ProjectStatusEnum.APPROVAL_IN);
                    }
                }
                // 更新对象
                parentTask = relateTask;
            } else {
                // 继续往上找最新数据
                DynamicObject sourceTask = relateTask.getDynamicObject("sourcetask");
                QFilter filter;
                if (sourceTask == null) {
                    filter = new QFilter("sourcetask", QCP.in, relateTask.getPkValue());
                } else {
                    filter = new QFilter("sourcetask", QCP.in, sourceTask.getPkValue());
                }
                filter.and(new QFilter("islatest", QCP.equals, DefaultEnum.YES.getValue()));
                filter.and(new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue()));
                DynamicObject latestRelateTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), TaskConstant.AllProperty, new QFilter[]{filter});
                // 重新加载最新的关联任务
                if (latestRelateTask != null) {
                    // Reloaded by id so every field is present before it is changed and saved.
                    latestRelateTask = BusinessDataServiceHelper.loadSingle(latestRelateTask.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "task"));
                }
                // If no latest version is found, nothing is updated and the original parent is
                // returned.
                if (latestRelateTask != null) {
                    int relatePercent = latestRelateTask.getInt("percent");
                    if (relatePercent != 100) {
                        latestRelateTask.set("realendtime", dataEntity.getDate("completetime"));
                        latestRelateTask.set("completedescription", ResManager.loadKDString("下级子任务都完成，自动更新父级任务状态为完成。", "ProgressReportOp_1", "pccs-placs-opplugin", new Object[]{}));

                        // 风险预警颜色
                        riskWarningSet(dataEntity, latestRelateTask);

                        // 更新数据
                        reportTaskList.add(latestRelateTask);
                        DynamicObject taskReport = createNewTaskReport(latestRelateTask);
                        reportRecordMap.put(latestRelateTask, taskReport);

                        //判断父级任务的专业类型是否为：可研阶段，如果是，则通过业务事件，变更可研阶段状态为：可研审批中
                        DynamicObject majortype = latestRelateTask.getDynamicObject("majortype");
                        DynamicObject project = latestRelateTask.getDynamicObject("project");
                        if (project != null && majortype != null && StringUtils.equals(majortype.getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                            reportChangeStatus(project, ProjectStatusEnum.APPROVAL_IN);
                        }
                    }
                    // 更新对象
                    parentTask = latestRelateTask;
                }
            }
        }

        // The caller uses this task as the next level of its climb.
        return parentTask;
    }

    /**
     * 更新任务表相关进度的字段
     */
    protected void setTaskProgressFields(DynamicObject dataEntity, List<DynamicObject> reportTaskList, int percent) {
        // Writes the bill's percent and derived dates, deviation and completion status onto each
        // given task, parents included.
        for (DynamicObject reportTask : reportTaskList) {
            reportTask.set("percent", percent);
            Date completeTime = dataEntity.getDate("completetime");
            Date planendtime = reportTask.getDate("planendtime");
            DynamicObject project = reportTask.getDynamicObject("project");
            BigDecimal realTimeDeviation;
            // Deviation counts days from completion time to plan end: by the project's calendar
            // when there is a project, else by the current org's, and as plain days when the org
            // lookup throws KDBizException.
            if (project != null) {
                realTimeDeviation = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), completeTime, planendtime, getAppId());
            } else {
                try {
                    realTimeDeviation = TaskUtil.getDaysBetweenTwoDateByOrg(RequestContext.get().getOrgId(), completeTime, planendtime, getAppId());
                } catch (KDBizException e) {
                    realTimeDeviation = BigDecimal.valueOf(DateUtil.getDaysBetweenTwoDate(completeTime, planendtime));
                }
            }
            // Deviation is kept only at 100; any lower progress stores zero.
            if (100 == percent) {
                reportTask.set("realtimedeviation", realTimeDeviation);
            } else {
                reportTask.set("realtimedeviation", BigDecimal.ZERO);
            }
            //更新工程完成状态
            if (StringUtils.equalsIgnoreCase(String.valueOf(percent), PERCENT_OK)) {
                // Finished on or before the plan end day is on time, after it is overdue; e.g.
                // plan end on the 10th and completion on the 12th gives overdue complete.
                if (DateUtil.compareByDay(completeTime, planendtime) <= 0) {
                    reportTask.set("completionstatus", CompletionStatusEnum.ONTIMECOMPLETE.getValue());
                } else if (DateUtil.compareByDay(completeTime, planendtime) > 0) {
                    reportTask.set("completionstatus", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
                }
                reportTask.set("realendtime", completeTime);
                //计划更新状态逻辑补充, 完成进度＞0时
                //  d. 当前日期＞计划结束时间，则任务完成状态为：已逾期
                //  e.未完成情况下排除以上情况，进行中的任务为未完成状态为:进行中
            } else if (percent > 0) {
                Date currentDate = DateUtil.getCurrentDate(); // 当前日期
                if (DateUtil.compareByDay(planendtime, currentDate) < 0) {
                    reportTask.set("completionstatus", CompletionStatusEnum.OVERDUE.getValue());
                } else if (DateUtil.compareByDay(completeTime, planendtime) > 0) {
                    reportTask.set("completionstatus", CompletionStatusEnum.ESTIMATEDELAY.getValue());
                } else if (DateUtil.compareByDay(planendtime, currentDate) > 0) {
                    reportTask.set("completionstatus", CompletionStatusEnum.PROGRESSING.getValue());
                }
                // The bill's completion time becomes the expected time; at progress 0 neither
                // status nor expected time is written.
                reportTask.set("expecttime", completeTime);  //预计完成时间=更新后的预计完成时间
            }
        }
    }


    /**
     * 统计已上传附件的成果明细行数，更新任务的结果文档字段
     */
    protected void setResultdocField(DynamicObject dataEntity, DynamicObject reportTask) {
        // Writes resultdoc as uploaded rows over total rows; a bill with no achieveentity rows
        // leaves it unchanged.
        DynamicObjectCollection achieveEntity = dataEntity.getDynamicObjectCollection("achieveentity");
        if (achieveEntity != null && achieveEntity.size() > 0) {
            int uploadNum = 0;
            for (int i = 0; i < achieveEntity.size(); i++) {
                DynamicObjectCollection files = (DynamicObjectCollection) achieveEntity.get(i).get("attachmentfield");
                // A row with files on this bill counts once.
                if (files.size() > 0) {
                    uploadNum++;
                } else {
                    // A row without files looks at the task's audited reports, newest first,
                    // loaded again for each such row.
                    QFilter taskid = new QFilter("task", QCP.equals, reportTask.getPkValue());
                    QFilter taskreportStatus = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    QFilter[] filters = {taskid, taskreportStatus};
                    DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "taskreport"), ProgressReportConstant.AllProperty + "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,chengguoentity.force,chengguoentity.resultid,chengguoentity.frequency", filters, "modifytime desc");
                    if (taskReportObjs != null && taskReportObjs.length > 0) {
                        // The row counts once when an older audited report with that row has
                        // files in it.
                        for (DynamicObject oldReport : taskReportObjs) {
                            DynamicObjectCollection oldEntity = oldReport.getDynamicObjectCollection("achieveentity");
                            // Reports with fewer rows than index i are skipped, since rows are
                            // matched by position.
                            if (i >= oldEntity.size()) {
                                continue;
                            }
                            DynamicObjectCollection oldFiles = (DynamicObjectCollection) oldEntity.get(i).get("attachmentfield");
                            if (oldFiles.size() > 0) {
                                uploadNum++;
                                // The first older report with files in that row counts it once and
                                // stops the search.
                                break;
                            }
                        }
                    }
                }
            }
            // For example 3 rows, one with files and one whose files are on an older report, gives
            // (2/3).
            reportTask.set("resultdoc", "(" + uploadNum + "/" + achieveEntity.size() + ")");
        }
    }

    /**
     * 更新与汇报对应的任务相关联的任务数据，主要更新进度相关字段
     *
     * @param tasks 汇报对应的任务数据
     */
    protected void updateRelateTaskData(List<DynamicObject> tasks) {
        // For each updated task, finds the tasks whose relationtask points at it or at another
        // version of it, copies its progress fields onto them and saves them all together.
        List<DynamicObject> relateTaskList = new LinkedList<>();
        for (DynamicObject task : tasks) {
            DynamicObject sourceTask = task.getDynamicObject("sourcetask");
            DynamicObject[] relationTasks = null;
            // Without a source task, only tasks pointing directly at this task are updated.
            if (sourceTask == null) {
                QFilter qFilter = new QFilter("relationtask", QCP.equals, task.getPkValue());
                relationTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), TaskConstant.AllProperty, new QFilter[]{qFilter});
                if (relationTasks.length == 0) {
                    continue;
                }
            } else {
                // With a source task, the source and every task that has it as source are
                // gathered, and tasks pointing at any of them are updated.
                QFilter taskFilter = new QFilter("sourcetask", QCP.equals, sourceTask.getPkValue()).or(new QFilter("id", QCP.equals, sourceTask.getPkValue()));
                DynamicObject[] allTaskOfPlan = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id", new QFilter[]{taskFilter});
                Set<Object> taskIdSet = Arrays.stream(allTaskOfPlan).map(o -> o.getPkValue()).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("relationtask", QCP.in, taskIdSet);
                relationTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), TaskConstant.AllProperty, new QFilter[]{qFilter});
                if (relationTasks.length == 0) {
                    continue;
                }
            }
            // Values are read from the in-memory task as set during this audit, not from the
            // store.
            BigDecimal percent = task.getBigDecimal("percent");
            Date expectTime = task.getDate("expecttime");
            Date realendTime = task.getDate("realendtime");
            String completionStatus = task.getString("completionstatus");
            String completeDescription = task.getString("completedescription");
            BigDecimal realtimedeviation = task.getBigDecimal("realtimedeviation");
            // At 100 the real end time is copied and the expected time is left as it is.
            if (percent.intValue() == 100) {
                for (DynamicObject relationTask : relationTasks) {
                    relationTask.set("percent", percent);
                    relationTask.set("realendtime", realendTime);
                    relationTask.set("completionstatus", completionStatus);
                    relationTask.set("completedescription", completeDescription);
                    relationTask.set("realtimedeviation", realtimedeviation);
                    relateTaskList.add(relationTask);
                }
            } else {
                // Below 100 the real end time is cleared and the expected time copied.
                for (DynamicObject relationTask : relationTasks) {
                    relationTask.set("percent", percent);
                    relationTask.set("realendtime", null);
                    relationTask.set("expecttime", expectTime);
                    relationTask.set("completionstatus", completionStatus);
                    relationTask.set("completedescription", completeDescription);
                    relationTask.set("realtimedeviation", realtimedeviation);
                    relateTaskList.add(relationTask);
                }
            }
        }
        // One save for all related tasks; an empty list is passed when none were found.
        SaveServiceHelper.save(relateTaskList.toArray(new DynamicObject[relateTaskList.size()]));
    }

    /**
     * 【功能说明】 设置风险预警颜色
     *
     * @param dataEntity 汇报数据
     * @param reportTask 更新的任务数据
     */
    protected void riskWarningSet(DynamicObject dataEntity, DynamicObject reportTask) {
        // Sets riskcolor from the bill: cleared at 100 or when not late, otherwise taken from the
        // first risk band whose time covers the days left until plan end.
        Date completetime = dataEntity.getDate("completetime");// 填写的完成时间
        Date planendTime = reportTask.getDate("planendtime"); // 计划结束时间

        int percent = dataEntity.getInt("percent");
        // A finished task never keeps a colour.
        if (percent == 100) {
            reportTask.set("riskcolor", null);
            return;
        }

        // Only a completion time after plan end can give a colour; a null completion time falls to
        // the else branch and clears it.
        if (completetime != null && completetime.compareTo(planendTime) > 0) {
            DynamicObject tasktype = reportTask.getDynamicObject("tasktype");
            DynamicObject project = reportTask.getDynamicObject("project");
            // With no task type the colour is left as it was.
            if (tasktype == null) {
                return;
            }
            QFilter filter = new QFilter("tasktype", QCP.equals, tasktype.getPkValue());

            // Risk bands for the task type are sorted by risktime ascending, so the first matching
            // band is the smallest one that fits.
            DynamicObject[] riskWarnings = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "riskwarningset"), "risktime, riskcolor, tasktype",
                    new QFilter[]{filter}, "risktime");

            BigDecimal newAbsoluteDuration;
            if (project != null) {
                // Days from today's midnight to plan end, using the project's calendar.
                newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), getStartTime(), planendTime, getAppId());
            } else {
                DynamicObject[] sourcePlan = null;
                DynamicObject belongplantype = reportTask.getDynamicObject("belongplantype");
                if (belongplantype != null) {
                    // Without a project, the org comes from the department or private plan the
                    // task belongs to.
                    String plantype = belongplantype.getString("plantype");
                    QFilter planIdFilter = new QFilter("id", QCP.equals, reportTask.get("planid"));
                    // A department plan reads the org from deptplan and a private plan from
                    // personplan. Any other type leaves sourcePlan null.
                    if (StringUtils.equals(PlanTypeEnum.DEPTPLAN.getValue(), plantype)) {
                        sourcePlan = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "deptplan"), "org", new QFilter[]{planIdFilter});
                    } else if (StringUtils.equals(PlanTypeEnum.PRIVATEPLAN.getValue(), plantype)) {
                        sourcePlan = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "personplan"), "org", new QFilter[]{planIdFilter});
                    }
                }

                if (sourcePlan != null && sourcePlan.length > 0) {
                    newAbsoluteDuration = TaskUtil.getAbsDurationByOrgId(sourcePlan[0].getDynamicObject("org").getPkValue(), getStartTime(), planendTime, getAppId());
                } else {
                    // With no plan lookup, only an assign-type task uses the signed-in user's main
                    // org; any other case returns and keeps the current colour.
                    if (sourcePlan == null && tasktype != null && TaskTypeEnum.ASSIGNTASK.getValue().equals(tasktype.getString("number"))) {
                        // 是下达务时，根据当前登录人的主职用户维度，转换为组织维度，再获取对应的权重系数进行任务权重时间计算
                        long mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(RequestContext.get().getUserId()));
                        newAbsoluteDuration = TaskUtil.getAbsDurationByOrgId(mainOrgId, getStartTime(), planendTime, getAppId());
                    } else {
                        return;
                    }
                }

            }

            // 当等于0时，按照1天计算
            newAbsoluteDuration = newAbsoluteDuration.add(BigDecimal.ONE);

            boolean isRisk = false;
            for (int i = 0; i < riskWarnings.length; i++) {
                DynamicObject risk = riskWarnings[i];
                // (新工期 <= 工期段 && 新工期 > 0)
                if (newAbsoluteDuration.compareTo(risk.getBigDecimal("risktime")) <= 0 && newAbsoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
                    reportTask.set("riskcolor", risk.getString("riskcolor"));
                    isRisk = true;
                    break;
                }
            }
            // 不再风险预警区间内
            if (!isRisk) {
                reportTask.set("riskcolor", null);
            }


        } else {
            // 完成时间 <= 计划完成时间，风险预警为空
            reportTask.set("riskcolor", null);
        }
    }

    /**
     * 返回今天的0点时间
     *
     * @return 0点时间
     */
    protected static Date getStartTime() {
        // Midnight today in the default time zone, used as the start of the day count in
        // riskWarningSet.
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        return todayStart.getTime();
    }

    /**
     * 更新任务对应的汇报记录的最新状态，将同一个任务的其他汇报设置为非最新
     *
     * @param taskId           任务id
     * @param currentReportId  当前审核的汇报id
     */
    protected void updateTaskReportRecordStatus(Object taskId, Object currentReportId) {
        // Clears the latest flag on every report of the task except the given one; only the latest
        // field is loaded and saved.
        List<QFilter> filters = new ArrayList<>();
        QFilter taskFilter = new QFilter("task", QCP.equals, taskId);
        filters.add(taskFilter);
        QFilter idFilter = new QFilter("id", QCP.not_equals, currentReportId);
        filters.add(idFilter);

        DynamicObject[] reports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "taskreport"), "latest", filters.toArray(new QFilter[filters.size()]));
        // Nothing to save when the task has no other report.
        if (reports.length == 0) {
            return;
        }
        for (DynamicObject report : reports) {
            report.set("latest", DefaultEnum.NO.getValue());
        }
        SaveServiceHelper.save(reports);
    }

    /**
     * 新建任务汇报信息数据
     *
     * @param task 任务数据
     * @return 返回新创建的汇报数据
     */
    protected DynamicObject createNewTaskReport(DynamicObject task) {
        // Builds an audited, complete, auto-completed report in memory for a parent task; doAudit
        // saves it after the climb.
        DynamicObject taskReport = new DynamicObject(MetaDataUtil.getDT(getAppId(), "taskreport"));
        ORM orm = ORM.create();
        // The id is generated up front so the report can be keyed in reportRecordMap and saved as
        // a new row.
        Long id = orm.genLongId(MetaDataUtil.getEntityId(getAppId(), "taskreport"));
        taskReport.set("id", id);
        // 设置单据状态 默认为已审核
        taskReport.set("billstatus", StatusEnum.CHECKED.getValue());
        String userId = RequestContext.get().getUserId();
        taskReport.set("creator", userId);
        taskReport.set("modifier", userId);
        taskReport.set("auditor", userId);
        Date date = DateUtil.getCurrentDate();
        taskReport.set("createtime", date);
        taskReport.set("modifytime", date);
        taskReport.set("auditdate", date);
        // Completion time and all audit dates are the current date, not the bill's completion
        // time.
        taskReport.set("iscomplete", Boolean.TRUE);
        taskReport.set("completetime", date);
        taskReport.set("task", task.getPkValue());
        taskReport.set("percent", PERCENT_OK);
        taskReport.set("reportdesc", ResManager.loadKDString("下级子任务都完成，自动更新父级任务状态为完成。", "ProgressReportOp_1", "pccs-placs-opplugin", new Object[]{}));
        // Marked auto-complete, which is why doSubmit's no-change lookup never picks this report.
        taskReport.set("autocomplete", DefaultEnum.YES.getValue());
        String name = RequestContext.get().getUserName();
        DynamicObject responsibleperson = task.getDynamicObject("responsibleperson");
        DynamicObjectCollection cooPersons = task.getDynamicObjectCollection("multicooperationperson");
        StringBuilder cooPersonStrs = new StringBuilder();
        // Each id stands between commas, so that one id is never found inside another.
        cooPersons.forEach(o -> cooPersonStrs.append(',').append(o.getString("fbasedataid_id")).append(','));
        DynamicObject sharer = task.getDynamicObject("sharer");
        // The label shows the signed-in user's role on the task, checked in order: responsible
        // person, co-helper, sharer, otherwise batch marker.
        if (null != responsibleperson && StringUtils.equals(responsibleperson.getString("id"), userId)) {
            taskReport.set("huibaoperson", String.format(ResManager.loadKDString("%s（主责人）", "ProgressReportOp_8", "pccs-placs-opplugin", new Object[]{}), name));
        } else if (null != cooPersons && cooPersons.size() > 0 && new String(cooPersonStrs).contains("," + userId + ",")) {
            taskReport.set("huibaoperson", String.format(ResManager.loadKDString("%s（协办人）", "ProgressReportOp_9", "pccs-placs-opplugin", new Object[]{}), name));
        } else if (null != sharer && StringUtils.equals(sharer.getString("id"), userId)) {
            taskReport.set("huibaoperson", String.format(ResManager.loadKDString("%s（共享人）", "ProgressReportOp_10", "pccs-placs-opplugin", new Object[]{}), name));
        } else {
            taskReport.set("huibaoperson", String.format(ResManager.loadKDString("%s（批量标注人）", "ProgressReportOp_11", "pccs-placs-opplugin", new Object[]{}), name));
        }

        //处理结果文档和成果明细
        DynamicObjectCollection taskcg = task.getDynamicObjectCollection("taskresultdocentry");
        DynamicObjectCollection taskReportEntry = taskReport.getDynamicObjectCollection("achieveentity");
        if (null != taskcg) {
            // One id per result doc row is drawn in a single call from the app's taskreportdoc
            // table.
            long[] ids = DB.genLongIds("t_" + getAppId() + "_taskreportdoc", taskcg.size());
            for (int i = 0; i < taskcg.size(); i++) {
                DynamicObject cgEntry = new DynamicObject(taskReportEntry.getDynamicObjectType());
                long cgEntryId = ids[i];
                // Each new achievement row gets its pre-generated id as its key.
                taskReport.getDataEntityType().getPrimaryKey().setValueFast(cgEntry, cgEntryId);
                // seq is 1-based, so the first result doc row becomes row 1.
                cgEntry.set("seq", i + 1);
                cgEntry.set("resultname", taskcg.get(i).get("resultname"));
                cgEntry.set("force", taskcg.get(i).get("force"));
                cgEntry.set("desc", taskcg.get(i).get("resultdescription"));
                cgEntry.set("frequency", taskcg.get(i).get("frequency"));
                // resultid points back to the task's result doc row the entry was copied from.
                cgEntry.set("resultid", taskcg.get(i).getPkValue());
                taskReportEntry.add(i, cgEntry);
            }
        }
        return taskReport;
    }
}
