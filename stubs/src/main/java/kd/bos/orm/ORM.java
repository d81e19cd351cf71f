// Stand-in of the host platform, written from how this project calls it.
package kd.bos.orm;

import host.Store;
import kd.bos.db.DB;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Keys come from the store's one sequence. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.nextId();
    }

    public long genLongId(DynamicObjectType type) {
        return Store.nextId();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return DB.genLongIds(type.getName(), count);
    }
}
