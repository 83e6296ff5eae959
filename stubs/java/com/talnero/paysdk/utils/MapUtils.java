// Stand-in for the pay SDK's map helper: a null-safe get.
package com.talnero.paysdk.utils;

import java.util.Map;

public class MapUtils {
    public static <K, V> V get(Map<K, V> map, K key) {
        return map == null ? null : map.get(key);
    }
}
