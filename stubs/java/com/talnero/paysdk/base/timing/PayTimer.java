// Stand-in for the pay SDK's time marks (SPPayService's PaySdkConfig too): init marks the app start
// once; getDuration marks "to" now and gives the time since the "from" mark (0 without it).
package com.talnero.paysdk.base.timing;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class PayTimer {
    private static final Map<String, Long> marks = new HashMap<>();

    public static synchronized void init() {
        if (!marks.containsKey("key_app_start_time")) {
            marks.put("key_app_start_time", SystemClock.elapsedRealtime());
        }
    }

    public static synchronized long getDuration(String from, String to) {
        long now = SystemClock.elapsedRealtime();
        marks.put(to, now);
        Long start = marks.get(from);
        return start == null ? 0 : now - start;
    }
}
