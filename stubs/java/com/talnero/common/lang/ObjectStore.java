// Stand-in for the vendored common library's object store: it keeps the application context,
// set when the pay SDK is initialised.
package com.talnero.common.lang;

import android.content.Context;

public class ObjectStore {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }
}
