// Stand-in of the host platform, written from how this project calls it.
package kd.bos.servicehelper;

import host.Metadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static DynamicObjectType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}
