/*
 * Stand-in for the treasury base library's emptiness check.
 */
package kd.tmc.fbp.common.util;

public class EmptyUtil {

    public static boolean isNoEmpty(Object value) {
        return value != null && !"".equals(value);
    }
}
