// Stand-in for the pay SDK's result notifier: hands a session's result once to its SPPayCallback
// (a pending result without a code gets 10001).
package com.talnero.paysdk.pay.session;

import android.content.Context;

import com.talnero.paysdk.base.stats.EventTracker;
import com.talnero.paysdk.bean.SPPayListenerResult;

public class PayResultNotifier {
    public static void notifyResult(SPPayListenerResult result, int managerKey) {
        PaySession session = PaySessionManager.getInstance().remove(managerKey);
        if (session == null || session.getCallback() == null || result == null) return;
        int code = result.getErrorCode();
        if (code == 0 && result.getStatus() == SPPayListenerResult.ResultStatus.PENDING) code = 10001;
        session.getCallback().onResult(code, result.getOrderId(), result.getMessage(), result.getExtra());
    }

    public static void notifyQuit(Context context, int managerKey) {
        EventTracker.getInstance().onEvent(context, "VE_Click", "/Cashier/Quit/0", null);
    }
}
