// Stand-in for the host platform: string checks.
package kd.swc.hsbp.common.util;

public class SWCStringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
