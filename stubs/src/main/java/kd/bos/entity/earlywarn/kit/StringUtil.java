// Stand-in of the host platform, written from how this project calls it.
package kd.bos.entity.earlywarn.kit;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
