/*
 * Handles the generateworkhoursbill operation inside its transaction by turning each work-hours
 * list into a new work-hours bill and submitting it. Before that, WorkHoursListValidator is
 * registered with this app id and checks the lists. Only list rows that WorkHoursUtils.canSubmit
 * accepts for the list's start time are copied, the same test the validator counts with. A list
 * with no such rows produces no bill. A failed submit throws, so the surrounding operation fails.
 */
package kd.pccs.placs.opplugin;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.pccs.placs.business.utils.task.WorkHoursUtils;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.opplugin.base.BaseOp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class WorkHoursListOP extends BaseOp {

	private static final Log logger = LogFactory.getLog(WorkHoursListOP.class);

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		String operationKey = e.getOperationKey();
		// Other operation keys do nothing here.
		switch (operationKey) {
			case "generateworkhoursbill":
				for (DynamicObject dataEntity : dataEntities) {
					this.generateAndSubmitWorkHoursBill(e, dataEntity);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new WorkHoursListValidator(this.getAppId()));
	}


	/***
	 * 根据工时汇总单生成工时提交单.
	 * @param e
	 * @param dataEntity
	 */
	protected void generateAndSubmitWorkHoursBill(BeginOperationTransactionArgs e, DynamicObject dataEntity) {
		DynamicObjectCollection workHoursListObjList = dataEntity.getDynamicObjectCollection("entryentity");
		// 1.1 做一个基础的字段填充:主要是填充单据编号. 工时提交的开始时间. 然后提交.
		DynamicObject workHoursBillObj =  BusinessDataServiceHelper.newDynamicObject(MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"));
		workHoursBillObj.set("billstatus", StatusEnum.TEMPSAVE.getValue());
		//编号
		Date workhoursstarttime = (Date)dataEntity.get("workhoursstarttime");
		workHoursBillObj.set("workhoursstarttime", workhoursstarttime);
		// The code rule is looked up under the app's entity id for "worhhours_bill_num" and the
		// org of the current request.
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(MetaDataUtil.getEntityId(this.getAppId(), "worhhours_bill_num"), workHoursBillObj,
				String.valueOf(RequestContext.get().getOrgId()));
		String number = CodeRuleServiceHelper.getNumber(codeRuleInfo, workHoursBillObj);
		if (StringUtils.isBlank(number)) {
			// When the rule gives a blank number, the bill number becomes "GSTJ-" followed by the
			// current time in milliseconds.
			number = "GSTJ-" + TimeServiceHelper.now().getTime();
		}
		workHoursBillObj.set("billno", number);
		// 设置基础字段
		DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
		workHoursBillObj.set("owner", user);
		workHoursBillObj.set("creator", user);
		workHoursBillObj.set("createtime", TimeServiceHelper.now());
		workHoursBillObj.set("modifier", user);
		workHoursBillObj.set("modifytime", TimeServiceHelper.now());
		//设置明细行
		DynamicObjectCollection taskWorkHoursBillObjList = workHoursBillObj.getDynamicObjectCollection("taskworkhours");
		//具备可提交条件的工时汇总明细行
		List<DynamicObject> canSubmitWorkHoursListObjs = workHoursListObjList.stream().filter(
			workHoursListObj -> WorkHoursUtils.canSubmit(workHoursListObj, workhoursstarttime, this.getAppId())
		).collect(Collectors.toList());
		// Only a warning is logged here and nothing is submitted; no exception is thrown, so the
		// operation goes on for the other lists.
		if(CollectionUtils.isEmpty(canSubmitWorkHoursListObjs)) {
			logger.warn(String.format("没有可提交的工时,单据为:%s", workHoursBillObj.get("billno")));
			return ;
		}
		canSubmitWorkHoursListObjs.forEach(workHoursListObj -> {
			DynamicObject taskWorkHoursBillObj = taskWorkHoursBillObjList.addNew();
			DynamicObject task = workHoursListObj.getDynamicObject("task");
			taskWorkHoursBillObj.set("task", task);
			//完成状态
			taskWorkHoursBillObj.set("completionstatus", workHoursListObj.get("completionstatus"));
			//主要专业
			taskWorkHoursBillObj.set("majortype", workHoursListObj.get("majortype"));
			//赋值实际和有效工时
			for(int i=1;i<=7;i++) {
				taskWorkHoursBillObj.set("day_"+i+"_actual", workHoursListObj.get("day_"+i+"_actual"));
				taskWorkHoursBillObj.set("day_"+i+"_effective", workHoursListObj.get("day_"+i+"_effective"));
			}
			taskWorkHoursBillObj.set("daysum_actual", workHoursListObj.get("daysum_actual"));
			taskWorkHoursBillObj.set("daysum_effective", workHoursListObj.get("daysum_effective"));
		});
		// 提交单据
		OperationResult submitResult  = OperationServiceHelper.executeOperate("submit", MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"), new DynamicObject[]{workHoursBillObj}, OperateOption.create());
		// A failed submit fails the surrounding operation, so no list is reported as done without
		// its bill.
		if(!submitResult.isSuccess()) {
			// The error is both logged and thrown, with the thrown message taken from the
			// localized resource.
			logger.error(String.format("工时提交单生成并提交操作失败,单据为:%s", workHoursBillObj.get("billno")));
			throw new KDBizException(String.format(ResManager.loadKDString("工时提交单生成并提交操作失败,单据为:%s", "WorkHoursListOP_1", "pccs-placs-opplugin", new Object[0]), workHoursBillObj.get("billno")));
		}
	}
}
