/*
 * Stand-in for the platform's ResManager: the text itself (no translations), formatted with the
 * params when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... params) {
        return params.length == 0 ? text : String.format(text, params);
    }
}
