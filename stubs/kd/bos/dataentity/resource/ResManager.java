/*
 * Stand-in for the host platform's ResManager: no translations ship here, so the default-language
 * text is the answer.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String getLocaleString(String text, String resId, String project) {
        return text;
    }
}
