// Stand-in of the host platform, written from how this project calls it.
package kd.bos.servicehelper;

import host.Store;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static boolean exists(String entity, Object pk) {
        return Store.exists(entity, pk);
    }
}
