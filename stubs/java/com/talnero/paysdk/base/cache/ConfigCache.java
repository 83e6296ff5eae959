// Stand-in for the pay SDK's config cache: values kept in memory by key.
package com.talnero.paysdk.base.cache;

import java.util.HashMap;
import java.util.Map;

public class ConfigCache {
    private static final ConfigCache INSTANCE = new ConfigCache();
    private final Map<String, Object> values = new HashMap<>();

    public static ConfigCache getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }
}
