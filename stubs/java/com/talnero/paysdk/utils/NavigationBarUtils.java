// Stand-in for the vendored pay SDK's NavigationBarUtils: dp to px with the display density, and
// the system navigation bar height.
package com.talnero.paysdk.utils;

import android.content.Context;
import android.content.res.Resources;

public class NavigationBarUtils {
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
