// Stand-in for the vendored common library's settings: a named SharedPreferences file.
package com.talnero.common.appertizers;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private final SharedPreferences mPreferences;

    public Settings(Context context) {
        this(context, "Settings");
    }

    public Settings(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public boolean set(String key, String value) {
        return mPreferences.edit().putString(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public boolean setLong(String key, long value) {
        return mPreferences.edit().putLong(key, value).commit();
    }
}
