// Stand-in for the vendored common library's StringUtils: the calls the pay SDK makes.
package com.talnero.common.utils;

public class StringUtils {
    public static long quietParseToLong(String text, long defaultValue) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
