/*
 * Broadcast receiver that logs each received action and, when the action is the system
 * locale-changed broadcast, reapplies the SDK language through LanguageHelper.applyLanguage with
 * the receiving context.
 */
package com.talnero.paysdk.language;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnero.common.appertizers.Logger;
import com.talnero.paysdk.base.language.LanguageHelper;

public class SPLocaleChangeReceiver extends BroadcastReceiver {
    private static String TAG = "SPLocaleChangeReceiver";
    public SPLocaleChangeReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "action=" + intent.getAction());
        if(intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            LanguageHelper.applyLanguage(context);
        }
    }
}
