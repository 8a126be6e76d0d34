package kd.bos.dataentity.resource;

/** Stand-in for the host platform's resource manager: there are no translations, so the given text is returned. */
public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }
}
