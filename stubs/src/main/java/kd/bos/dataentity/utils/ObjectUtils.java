// Stand-in of the host platform, written from how this project calls it.
package kd.bos.dataentity.utils;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static String nullSafeToString(Object object) {
        return String.valueOf(object);
    }
}
