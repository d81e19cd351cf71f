// Stand-in of the host platform, written from how this project calls it.
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/** Answers the one service the project calls: a permission, granted by perm_grant records. */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        if ("base".equals(appId) && "PermissionService".equals(serviceName) && "hasSpecificPerm".equals(methodName)) {
            QFilter[] filters = {new QFilter("user", "=", args[0]), new QFilter("app", "=", args[1]),
                    new QFilter("entity", "=", args[2]), new QFilter("permitem", "=", args[3])};
            return BusinessDataServiceHelper.loadSingle("perm_grant", "id", filters) != null;
        }
        throw new KDBizException("No such service: " + appId + "." + serviceName + "." + methodName);
    }
}
