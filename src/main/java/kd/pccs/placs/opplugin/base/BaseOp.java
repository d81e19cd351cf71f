package kd.pccs.placs.opplugin.base;

import kd.bos.entity.plugin.OperationServicePlugin;

/**
 * Base of the app's operation plug-ins.
 */
public class BaseOp extends OperationServicePlugin {

	/**
	 * The app id: the part of the bill entity's name before its first "_", e.g. "placs" for
	 * placs_task.
	 */
	protected String getAppId() {
		String entityName = this.getBillEntityType().getName();
		return entityName.substring(0, entityName.indexOf('_'));
	}
}
