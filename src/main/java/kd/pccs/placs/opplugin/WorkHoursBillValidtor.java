/*
 * Validates work-hours bills by operate key: cancel and audit are checked, and other keys pass.
 * Cancel requires a submitted or audited status and, for a source bill, that none of its split
 * bills is in a workflow process. Audit requires the current user to manage the bill's department
 * or the department of the bill's project. A source bill that has split bills is checked through
 * its splits. The appID picks the app's work-hours bill entity, and the protected methods let
 * subclasses change the project form, the permission test, the split lookup and the helper.
 */
package kd.pccs.placs.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.pccs.placs.business.utils.task.WorkHoursUtils;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/****
 * 工时提交单审核操作的校验
 *
 */
public class WorkHoursBillValidtor extends AbstractValidator {
	private static final String CANCEL_OP = "cancel";
	private String appID;
	
	public WorkHoursBillValidtor(String appId) {
		this.appID = appId;
	}
	
	@Override
	public void validate() {
		String key = this.getOperateKey();
		if(StringUtils.equals(key, CANCEL_OP)) {
			//取消时校验是否处于流程中
			this.cancelValidate();
		} else if(StringUtils.equals(key, "audit")) {
			//校验审核动作权限
			this.auditValidate();
		}
	}
	
	/****
	 * 审核动作的校验
	 */
	protected void auditValidate() {
		ExtendedDataEntity[] entities = this.getDataEntities();
		// The user id is read once and used for every bill checked.
		String userId = RequestContext.get().getUserId();
		WorkHoursUtils util = this.getUtil();
		for(ExtendedDataEntity dataEntity : entities) {
			DynamicObject currentBill = dataEntity.getDataEntity();
			//要校验的工时单据集合
			List<DynamicObject> needCheckBills = new ArrayList<DynamicObject>(10);
			// Audit uses WorkHoursUtils' static source and split lookups, while cancel uses this
			// class's overridable isSourceBill and getSplitBills.
			if(WorkHoursUtils.isSourceBill(currentBill)) { //原始单(非拆分单)
				Map<Object, DynamicObject> splitBills = WorkHoursUtils.getSplitBills(currentBill.getPkValue().toString(), appID);
				if(splitBills != null && splitBills.size() != 0) { //有拆分单
					splitBills.forEach((k, v)->{
						needCheckBills.add(v);
					});
				} else { //没有对应的拆分单
					needCheckBills.add(currentBill);
				}
			} else { //拆分单
				needCheckBills.add(currentBill);
			}
			
			//对要校验的单据进行校验
			for(DynamicObject bill : needCheckBills) {
				DynamicObject projectObj = bill.getDynamicObject("project");
				if(projectObj != null) {
					// The project is reloaded from cache under getProjectFormId, so its department
					// is read from that form.
					projectObj = BusinessDataServiceHelper.loadSingleFromCache(projectObj.getPkValue(), this.getProjectFormId());
				}
				//权限对象一: 部门
				DynamicObject departObj = bill.getDynamicObject("depart");
				// Four cases follow, chosen by which of project and department are set; each needs
				// at least one matching manager role.
				if(projectObj != null && departObj != null) { //当都有值的情况
					boolean hasProjAudit = this.hasProjAuditPerm(projectObj, userId);
					boolean isDepartManager = util.isDeptManager(departObj, userId);
					if(hasProjAudit || isDepartManager) {
						//部门负责人和项目部门负责人均可以进行审批
						continue;
					} else {
						// hasProjAudit is false in this branch, so the message always names the
						// project.
						String msg = String.format(ResManager.loadKDString("您没有“%s”的工时审批权限。", "WorkHoursBillValidtor_7", "pccs-placs-opplugin", new Object[0]), hasProjAudit ? departObj.get("name") : projectObj.get("name"));
						this.addErrorMessage(dataEntity, msg);
					}
				} else if(projectObj != null && departObj == null){ //项目有值, 部门无值 
					boolean hasProjAudit = this.hasProjAuditPerm(projectObj, userId);
					if(hasProjAudit) {
						continue;
					} else {
						String msg = String.format(ResManager.loadKDString("您没有“%s”的工时审批权限。", "WorkHoursBillValidtor_7", "pccs-placs-opplugin", new Object[0]), projectObj.get("name"));
						this.addErrorMessage(dataEntity, msg);
					} 
				} else if(projectObj == null && departObj != null) { //项目无值, 部门有值
					boolean isDepartManager = util.isDeptManager(departObj, userId);
					if(isDepartManager) {
						continue;
					} else {
						String msg = String.format(ResManager.loadKDString("您没有“%s”的工时审批权限。", "WorkHoursBillValidtor_7", "pccs-placs-opplugin", new Object[0]), departObj.get("name"));
						this.addErrorMessage(dataEntity, msg);
					}
				} else { //项目和部门均无值, 不校验
					// A bill with neither project nor department is not checked.
					continue;
				}
				// Reached only after an error, so each entity gets at most one audit message. With
				// splits A and B where A passes and B fails, A continues and B adds the message
				// and ends the loop.
				break;
			}
		}
	}
	
	
	/*****
	 * 返回工程项目数据的formid, 子类可覆盖
	 * @return
	 */
	protected String getProjectFormId() {
		return "bd_project";
	}
	
	/*****
	 * 负责校验项目审批权限
	 * @param projectObj 项目对象
	 * @param userId
	 * @return
	 */
	protected boolean hasProjAuditPerm(DynamicObject projectObj, String userId) {
		// Project audit permission means managing the project's department, so a project without a
		// department never grants it.
		DynamicObject projDepartment = projectObj.getDynamicObject("department");
		return this.isProjDeptManager(projDepartment, userId);
	}
	
	/*****
	 * 判断是否是项目部门负责人
	 * @param projDepartment
	 * @param userId
	 * @return
	 */
	protected boolean isProjDeptManager(DynamicObject projDepartment, String userId) {
		if(projDepartment == null) return false;
		WorkHoursUtils util = this.getUtil();
		return util.isDeptManager(projDepartment, userId);
	}
	
	
	/****
	 * 取消动作的校验
	 */
	protected void cancelValidate() {
		ExtendedDataEntity[] entities = this.getDataEntities();
		for(ExtendedDataEntity dataEntity : entities) {
			DynamicObject bill = dataEntity.getDataEntity();
			// Any status other than StatusEnum's UNCHECKED or CHECKED values gets an error, and
			// the split bill check is skipped.
			String billStatus = bill.getString("billstatus");
			//已提交或已审核状态的工时提交单才允许取消
			if(!StringUtils.equals(StatusEnum.UNCHECKED.getValue(), billStatus)
					 && !StringUtils.equals(StatusEnum.CHECKED.getValue(), billStatus)) {
				String msg = String.format(ResManager.loadKDString("已提交或已审核状态的工时提交单才允许取消，单据：[%s]", "WorkHoursBillValidtor_5", "pccs-placs-opplugin", new Object[0]), bill.get("billno"));
				this.addErrorMessage(dataEntity, msg);
				continue;
			}
			
			//原始单取消时需要对拆分单进行校验
			if(this.isSourceBill(bill)) {
				Map<Object, DynamicObject> splitBills = this.getSplitBills(bill.getPkValue().toString());
				// A source bill without splits has nothing further to check.
				if(splitBills == null || splitBills.size() == 0) continue;
				Set<String> auditingBillNos = new HashSet<String>(splitBills.size());
				for(Map.Entry<Object, DynamicObject> entry : splitBills.entrySet()) {
					DynamicObject splitWorkHoursBill = entry.getValue();
					// Each split bill's primary key is passed as a string to the workflow
					// service's in-process test.
					if(WorkflowServiceHelper.inProcess(ObjectUtils.nullSafeToString(splitWorkHoursBill.getPkValue()))){
						auditingBillNos.add(splitWorkHoursBill.getString("billno"));
					}
				}
				
				// All in-process split bill numbers go into one comma-joined message; since they
				// come from a HashSet, their order is not fixed and duplicates appear once.
				if(CollectionUtils.isNotEmpty(auditingBillNos)) {
					String msg = String.format(ResManager.loadKDString("拆分单[%s]已经在流程中流转，不能取消。", "WorkHoursBillValidtor_6", "pccs-placs-opplugin", new Object[0]), StringUtils.join(auditingBillNos, ","));
					this.addErrorMessage(dataEntity, msg);
				}
			}
		}
	}
	
	
	/***
	 * 判断是否是原始单据非拆分单
	 * @return
	 */
	protected boolean isSourceBill(DynamicObject workHoursBillObj) {
		// A null, empty or whitespace-only oribillid marks a bill as a source bill.
		return StringUtils.isBlank(workHoursBillObj.getString("oribillid"));
	}
	
	/*****
	 * 通过原始单据获取所有的拆分单
	 * @param oriBillID
	 * @return
	 */
	protected Map<Object, DynamicObject> getSplitBills(String oriBillID) {
		QFilter oriBillFilter = new QFilter("oribillid", "=", oriBillID);
		// Loads every bill of the app's work-hours bill entity whose oribillid equals the given
		// id, keyed by primary key.
		return BusinessDataServiceHelper.loadFromCache(MetaDataUtil.getEntityId(this.appID, "workhours_bill"), new QFilter[] { oriBillFilter });
	}
	
	protected WorkHoursUtils getUtil() {
		// Returns a new helper on each call, so no helper state is shared between checks.
		return new WorkHoursUtils();
	}
}
