// Stand-in of the host platform, written from how this project calls it.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject object : Store.query(entity, filters, null)) {
            Store.delete(entity, object.getPkValue());
            count++;
        }
        return count;
    }
}
