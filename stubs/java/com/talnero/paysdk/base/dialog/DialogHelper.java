// Stand-in for the pay SDK's dialog helper: an AlertDialog with cancel and confirm buttons.
package com.talnero.paysdk.base.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

public class DialogHelper {
    public static void showDialog(Activity activity, String title, String content, String cancelBtn,
                                  String okBtn, final ConfirmDialog.DialogListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(TextUtils.isEmpty(cancelBtn) ? activity.getString(android.R.string.cancel) : cancelBtn,
                        (dialog, which) -> listener.onCancel())
                .setPositiveButton(TextUtils.isEmpty(okBtn) ? activity.getString(android.R.string.ok) : okBtn,
                        (dialog, which) -> listener.onConfirm())
                .show();
    }
}
