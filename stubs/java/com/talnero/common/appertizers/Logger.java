// Stand-in for the vendored common library's logger: android.util.Log behind a level threshold.
package com.talnero.common.appertizers;

import android.util.Log;

public class Logger {
    private static int sLevel = Log.WARN;

    public static void setCurrentLevel(int level) {
        sLevel = level;
    }

    public static void d(String tag, String msg) {
        if (sLevel <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sLevel <= Log.INFO) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sLevel <= Log.ERROR) Log.e(tag, msg);
    }
}
