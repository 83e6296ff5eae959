// Stand-in for the vendored common library's Utils: the calls the pay SDK makes.
package com.talnero.common.utils;

import android.app.Activity;

public class Utils {
    /** The accessibility workaround concerns only old WebView builds (API 17); nothing to do here. */
    public static void disableAccessibility(Activity activity) {
    }
}
