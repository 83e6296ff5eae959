// Stand-in for the pay SDK's merchant callback: the result of one payment.
package com.talnero.paysdk.pay.entry;

public interface SPPayCallback {
    void onResult(int errorCode, String orderId, String message, String signature);
}
