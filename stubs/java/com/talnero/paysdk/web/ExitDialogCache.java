// Stand-in for the pay SDK's exit dialog cache: a page's exit dialog parameters by hashed page URL.
package com.talnero.paysdk.web;

import java.util.HashMap;
import java.util.Map;

public class ExitDialogCache {
    private static final ExitDialogCache INSTANCE = new ExitDialogCache();
    private final Map<String, Object> dialogs = new HashMap<>();

    public static ExitDialogCache getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(String key) {
        return dialogs.get(key);
    }

    public synchronized void put(String key, Object value) {
        dialogs.put(key, value);
    }
}
