/*
 * On submit, checks each bill whose major type has the major-plan plan type and that has a
 * pre-change plan. In such a bill, each leaf task row not itself linked to a relation task must
 * have planned start and end dates inside those of its nearest ancestor row that is linked. Rows
 * are first indexed by id so the ancestor chain can be walked by pid whatever the row order. The
 * first row out of range adds one error for the bill, and checking of that bill stops.
 */
package kd.pccs.placs.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.opplugin.base.BaseOp;

public class SpecialPlanSubmitOp extends BaseOp{

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			
			@Override
			public void validate() {
				String operateKey = this.getOperateKey();
				if("submit".equals(operateKey)) {
					ExtendedDataEntity[] dataEntities = this.getDataEntities();
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject bill = dataEntity.getDataEntity();
						
						DynamicObject majortype = bill.getDynamicObject("majortype");
						if(majortype==null) {
							continue;
						}
						
						String plantype = majortype.getString("plantype");
						if(!StringUtils.equals(PlanTypeEnum.MAJORPLAN.getValue(), plantype)) {
							continue;
						}
						
						DynamicObject prechangeplan = bill.getDynamicObject("prechangeplan");
						if(prechangeplan==null) {
							continue;
						}
						
						DynamicObjectCollection taskEntityList = bill.getDynamicObjectCollection("taskentity");
						// Both maps are filled before the check loop, so an ancestor is found even
						// if it sits below its child; the stored index is zero-based and gets +1
						// in the message.
						Map<Long, Integer> itemKeyEntrySeqMap = new HashMap<>(taskEntityList.size());
						Map<Long, DynamicObject> keyObjMap = new HashMap<>(taskEntityList.size());
						for(int index=0; index <taskEntityList.size(); index++) {
							DynamicObject currentEntryObj = taskEntityList.get(index);
							long currentKey = currentEntryObj.getLong("id");
							keyObjMap.put(currentKey, currentEntryObj);
							itemKeyEntrySeqMap.put(currentKey, index);
						}
						 
						for(int index=0;index<taskEntityList.size();index++) {
							DynamicObject currentEntryObj = taskEntityList.get(index);
							DynamicObject relationtask = currentEntryObj.getDynamicObject("relationtask");
							if(relationtask!=null) { //过滤已经关联专业计划任务的任务行
								continue;
							}
							
						    boolean isleaf = currentEntryObj.getBoolean("isleaf");
							if(!isleaf) { //非叶子节点不校验
								continue;
							}
							
							long parentKey = currentEntryObj.getLong("pid");
							DynamicObject parentEntryObj =keyObjMap.get( parentKey);
							// Climbs the pid chain until it reaches a row that has a relation
							// task, or a pid that is not a row id in this bill.
							while(parentEntryObj!=null && parentEntryObj.getDynamicObject("relationtask")==null) {
								parentEntryObj = keyObjMap.get(parentEntryObj.get("pid"));
							}
							// A row with no linked ancestor has no master range to be checked
							// against.
							if(parentEntryObj==null) {
								continue;
							 }
							
							Date masterTaskPlanStartTime = parentEntryObj.getDate("planstarttime");
							Date masterTaskPlanEndTime = parentEntryObj.getDate("planendtime");
							Date currentTaskPlanStartTime = currentEntryObj.getDate("planstarttime");
							Date currentTaskPlanEndTime = currentEntryObj.getDate("planendtime");
							
							// The comparisons are strict, so dates equal to the master's bounds
							// pass; with a master of days 1–10, a child of 1–10 passes, while 0–5
							// or 3–11 fails.
							if(currentTaskPlanStartTime.before(masterTaskPlanStartTime)||currentTaskPlanEndTime.after(masterTaskPlanEndTime)) {
								Integer masterTaskIndex = itemKeyEntrySeqMap.get(parentEntryObj.getLong("id"));
								String errMsg = String.format(ResManager.loadKDString("第%1$s行任务超过%2$s行主项计划任务时间范围，请修改。", "SpecialPlanSubmitOp_2", "pccs-placs-opplugin", new Object[0]),index+1,masterTaskIndex+1);
								this.addErrorMessage(dataEntity, errMsg);
								// Only the first out-of-range row of a bill is reported.
								break;
							}
						}
						
					}
				}
				
			}
		});
	}

	 

}
