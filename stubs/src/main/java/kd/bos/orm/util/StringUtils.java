// Stand-in for the platform class kd.bos.orm.util.StringUtils.
package kd.bos.orm.util;

public class StringUtils {

    /** null or an empty text. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
