/*
 * Gives the current epoch time in whole seconds, truncating milliseconds, e.g. 12999 ms becomes
 * 12.
 */
package cn.dradeno.like3phone.inventory.utils;

public class TimeUtils {
    public static long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
