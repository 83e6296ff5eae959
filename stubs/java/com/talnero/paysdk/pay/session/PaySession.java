// Stand-in for the pay SDK's pay session: one payment's merchant parameters, callback, cashier
// activity and result (SPPayService's PayEntry too). The result starts without a status (unpaid).
package com.talnero.paysdk.pay.session;

import com.talnero.paysdk.bean.SPPayListenerResult;
import com.talnero.paysdk.pay.entry.SPMerchantParam;
import com.talnero.paysdk.pay.entry.SPPayCallback;

public class PaySession {
    private SPMerchantParam merchantParam;
    private SPPayCallback callback;
    private SPPayListenerResult result;
    private int activityHash;

    public SPMerchantParam getMerchantParam() {
        return merchantParam;
    }

    public void setMerchantParam(SPMerchantParam merchantParam) {
        this.merchantParam = merchantParam;
    }

    public SPPayCallback getCallback() {
        return callback;
    }

    public void setCallback(SPPayCallback callback) {
        this.callback = callback;
    }

    public int getActivityHash() {
        return activityHash;
    }

    public void setActivityHash(int activityHash) {
        this.activityHash = activityHash;
    }

    public String getOrderId() {
        return merchantParam != null ? merchantParam.getOrderId() : null;
    }

    public String getTradeNo() {
        return merchantParam != null ? merchantParam.getId() : null;
    }

    public String getExtra() {
        return merchantParam != null ? merchantParam.getExtra() : null;
    }

    public SPPayListenerResult getResult() {
        if (result == null) {
            result = new SPPayListenerResult();
            result.setOrderId(getOrderId());
            result.setTradeNo(getTradeNo());
            result.setExtra(getExtra());
        }
        return result;
    }

    public void setResult(SPPayListenerResult result) {
        this.result = result;
    }
}
