/*
 * For the generateworkhoursbill operation, rejects each work-hours list that has no rows, has no
 * rows passing WorkHoursUtils.canSubmit for its start time, or whose user lacks the submit
 * permission on the app's work-hours bill entity. The permission is asked once per validate call
 * through the platform's PermissionService and applied to every list. The row checks come first,
 * so a user without the permission still sees the content errors.
 */
package kd.pccs.placs.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.pccs.placs.business.utils.task.WorkHoursUtils;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

import org.apache.commons.collections4.CollectionUtils;

public class WorkHoursListValidator extends AbstractValidator {
	private String appID;
	
	public WorkHoursListValidator(String appId) {
		this.appID = appId;
	}
	
	@Override
	public void validate() {
		String key = this.getOperateKey();
		if(StringUtils.equals("generateworkhoursbill", key)) { //工时汇总单-提交
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			//1.检查当前登录人是否拥有提交权限
			
			//当前登录人
			Long userID = Long.valueOf(RequestContext.get().getUserId());
			//工时提交单标识
			String entityNum = MetaDataUtil.getEntityId(this.appID, "workhours_bill");
			//提交操作标识
			String permItemId = "804f6478000000ac";
			//按工时提交单判断提交权限
			boolean hasPerm = (boolean) DispatchServiceHelper.invokeBOSService("base", "PermissionService", "hasSpecificPerm", new Object[]{ userID, appID, entityNum, permItemId});
			for(ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject dynObj = dataEntity.getDataEntity();
				//2.检查当前工时汇总单是否有可以提交的工时
				DynamicObjectCollection workHoursListObjList = dynObj.getDynamicObjectCollection("entryentity");
				// The checks run in this order: no rows, then no submittable rows, then missing
				// permission. An entity gets at most one message, and the next entity is checked.
				if(CollectionUtils.isEmpty(workHoursListObjList)) { //集合为空
					this.addErrorMessage(dataEntity, ResManager.loadKDString("提交失败。当前没有可提交的任务工时。", "WorkHoursListValidator_3", "pccs-placs-opplugin", new Object[0]));
					continue;
				}
				//统计当前工时汇总明细行中可以提交的工时行数
				Date workhoursstarttime = dynObj.getDate("workhoursstarttime");
				// Counts the rows that pass the same canSubmit test the operation uses; with three
				// rows and none passing, the count is 0 and the "enter hours" error is added.
				long canSubmitCount = workHoursListObjList.stream().filter(
						workHoursListObj -> WorkHoursUtils.canSubmit(workHoursListObj, workhoursstarttime, this.appID)
					).count();
				
				if(canSubmitCount == 0l) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("提交失败。请先录入工时。", "WorkHoursListValidator_4", "pccs-placs-opplugin", new Object[0]));
					continue;
				}
				
				//3.有可提交的工时时校验提交权限
				if(!hasPerm) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("提交失败。您没有“工时提交审批单”的“提交”操作权限。", "WorkHoursListValidator_5", "pccs-placs-opplugin", new Object[0]));
					continue;
				}
			}
		}
	}
	
}
