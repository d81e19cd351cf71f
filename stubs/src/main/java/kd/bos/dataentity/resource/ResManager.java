// Stand-in of the host platform, written from how this project calls it.
package kd.bos.dataentity.resource;

/** Gives back the text it is handed: the stand-in has only the one language. */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
