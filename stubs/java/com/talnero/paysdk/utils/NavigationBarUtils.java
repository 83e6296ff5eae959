// Stand-in for the vendored pay SDK's NavigationBarUtils: dp to px with the display density.
package com.talnero.paysdk.utils;

import android.content.res.Resources;

public class NavigationBarUtils {
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
