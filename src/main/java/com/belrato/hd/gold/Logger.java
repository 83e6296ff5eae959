/*
 * Thin wrappers around android.util.Log at info and debug level, with no filtering of their own.
 */
package com.belrato.hd.gold;

import android.util.Log;

/**
 * The app's log calls: a tag (the calling class) and a message.
 */
public class Logger {

    public static void logI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logD(String tag, String message) {
        Log.d(tag, message);
    }
}
