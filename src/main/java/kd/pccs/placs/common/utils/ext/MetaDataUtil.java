package kd.pccs.placs.common.utils.ext;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Entity names and types of the app.
 */
public class MetaDataUtil {

	/**
	 * The entity id of an app's entity, e.g. ("placs", "task") gives "placs_task".
	 */
	public static String getEntityId(String appId, String name) {
		return appId + "_" + name;
	}

	public static DynamicObjectType getDT(String appId, String name) {
		return MetadataServiceHelper.getDataEntityType(getEntityId(appId, name));
	}
}
