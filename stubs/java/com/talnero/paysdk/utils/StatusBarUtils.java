// Stand-in for the pay SDK's status bar helper: the system status bar height.
package com.talnero.paysdk.utils;

import android.content.Context;

public class StatusBarUtils {
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
