// Stand-in for the pay SDK's key-value store: the "sp_sdk_store" settings file, once the SDK has a context.
package com.talnero.paysdk.base.store;

import com.talnero.common.appertizers.Settings;
import com.talnero.common.lang.ObjectStore;

public class SdkStore {
    public static void put(String key, String value) {
        if (ObjectStore.getContext() != null) {
            new Settings(ObjectStore.getContext(), "sp_sdk_store").set(key, value);
        }
    }
}
