// Stand-in for the pay SDK's language helper: reapplies the language LocaleHelper.setLanguage kept.
package com.talnero.paysdk.base.language;

import android.content.Context;

import com.talnero.paysdk.base.locale.LocaleHelper;

public class LanguageHelper {
    public static void applyLanguage(Context context) {
        LocaleHelper.setLanguage(context, LocaleHelper.getLanguage(context));
    }
}
