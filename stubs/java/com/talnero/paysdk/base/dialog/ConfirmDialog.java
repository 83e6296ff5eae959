// Stand-in for the pay SDK's confirm dialog: only its listener is used (DialogHelper shows it).
package com.talnero.paysdk.base.dialog;

public class ConfirmDialog {
    public interface DialogListener {
        void onCancel();

        void onConfirm();
    }
}
