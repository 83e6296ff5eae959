// Stand-in for the pay SDK's registry of pay sessions by manager key (SPPayService's PayManager too).
package com.talnero.paysdk.pay.session;

import android.app.Application;

import com.talnero.common.lang.ObjectStore;
import com.talnero.paysdk.base.store.SdkStore;

import java.util.HashMap;
import java.util.Map;

public class PaySessionManager {
    private static final PaySessionManager INSTANCE = new PaySessionManager();
    private final Map<Integer, PaySession> sessions = new HashMap<>();
    private int activeKey;

    public static PaySessionManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        ObjectStore.setContext(application);
    }

    public synchronized void register(int key, PaySession session) {
        sessions.put(key, session);
    }

    public synchronized PaySession getSession(int key) {
        return sessions.get(key);
    }

    synchronized PaySession remove(int key) {
        return sessions.remove(key);
    }

    public void setActiveKey(int key) {
        activeKey = key;
    }

    public void saveState() {
        SdkStore.put("key_active_session", String.valueOf(activeKey));
    }
}
