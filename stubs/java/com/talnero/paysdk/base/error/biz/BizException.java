// Stand-in for the pay SDK's business error: an exception with a business code.
package com.talnero.paysdk.base.error.biz;

public class BizException extends Exception {
    private final int bizCode;

    public BizException(int bizCode, String message) {
        super(message);
        this.bizCode = bizCode;
    }

    public int getBizCode() {
        return bizCode;
    }
}
