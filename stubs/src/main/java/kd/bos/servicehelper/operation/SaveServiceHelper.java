// Stand-in of the host platform, written from how this project calls it.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Gives a new key to each object and row whose key is 0, on the same objects, and writes copies. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject object : dataEntities) {
            Store.assignKeys(object);
            Store.write(object, false);
        }
        return dataEntities;
    }

    /** Writes records that are stored already. */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject object : dataEntities) {
            Store.assignKeys(object);
            Store.write(object, true);
        }
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[] {dataEntity});
    }
}
