/*
 * Carries the outcome of a payment back to the merchant listener: order identifiers, a
 * ResultStatus, a message, an error code and the raw response object. The two static factories
 * fill status, message and response, and for failures they also resolve the error code; the
 * setters fill the rest. getMessage passes the stored message through convertToMessage, so some
 * error codes replace it with fixed English text. toString emits the raw fields as JSON and logs
 * the result.
 */
package com.talnero.paysdk.bean;

import android.text.TextUtils;

import com.talnero.common.appertizers.Logger;
import com.talnero.paysdk.base.error.biz.BizException;
import com.talnero.paysdk.utils.JsonUtils;

import java.io.Serializable;

public class SPPayListenerResult implements Serializable {
  private String orderId;
  private String payOrderId;
  private String payOrderCreateTime;
  private String tradeNo;

  private ResultStatus status;
  private String message;
  private String extra;

  private int errorCode;

  private Object response;

  public enum ResultStatus {
    SUCCESS, PENDING, FAILED,
    TRADE_ORDER_ERR, PAY_ORDER_ERR, CANCEL,
    RETRY_ERROR, ERR_EXIT, TRADE_RETRY, HAS_DEAL_ERR,
  }

  public static SPPayListenerResult createSuccess(String message, Object response) {
    SPPayListenerResult result = new SPPayListenerResult();
    result.setStatus(ResultStatus.SUCCESS);
    result.setMessage(message);
    result.setResponse(response);
    return result;
  }

  /**
   * The error code is chosen in order: a BizException response supplies its biz code, otherwise a
   * non-zero errorCode argument is kept, otherwise 10003 is used. For example, createFail(FAILED,
   * "timeout", null, 0) stores 10003, so getMessage then returns "Unknown error." instead of
   * "timeout".
   */
  public static SPPayListenerResult createFail(
      ResultStatus status, String message, Object response, int errorCode) {
    SPPayListenerResult result = new SPPayListenerResult();
    result.setStatus(status);
    result.setMessage(message);
    result.setResponse(response);
    if (response != null && response instanceof BizException) {
      result.setErrorCode(((BizException) response).getBizCode());
    } else if (errorCode != 0) {
      result.setErrorCode(errorCode);
    } else {
      result.setErrorCode(10003);
    }
    return result;
  }

  public ResultStatus getStatus() { return status; }

  public void setStatus(ResultStatus status) { this.status = status; }

  public String getPayOrderId() { return payOrderId; }

  public void setPayOrderId(String payOrderId) { this.payOrderId = payOrderId; }

  public String getTradeNo() { return  tradeNo; }

  public void setTradeNo(String tradeNo) { this.tradeNo = tradeNo; }

  public String getPayOrderCreateTime() { return payOrderCreateTime; }

  public void setPayOrderCreateTime(String payOrderCreateTime) {
    this.payOrderCreateTime = payOrderCreateTime;
  }

  /**
   * Codes 10003, 10005 and 10006 override whatever message was set; any other code, including the
   * default 0, returns the stored message.
   */
  public String getMessage() { return convertToMessage(errorCode, message); }

  public void setMessage(String message) { this.message = message; }

  public String getExtra() { return extra; }

  public void setExtra(String extra) { this.extra = extra; }

  public int getErrorCode() { return errorCode; }

  /**
   * Empty or non-numeric input leaves the current code unchanged: "42" sets 42, while "4x" is
   * ignored.
   */
  public void setErrorCode(String errorCode) {
    if (!TextUtils.isEmpty(errorCode)) {
      try {
        this.errorCode = Integer.parseInt(errorCode);
      } catch (Exception e) {
        //ignore
      }
    }
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public void setResponse(Object response) { this.response = response; }

  public Object getResponse() { return response; }

  public String getOrderId() { return orderId; }

  public void setOrderId(String orderId) { this.orderId = orderId; }

  @Override
  public String toString() {
    JsonUtils.Builder builder = new JsonUtils.Builder();
    // Status is emitted as its enum ordinal, so reordering ResultStatus changes these numbers; a
    // null status is also written as 0, which is SUCCESS's ordinal.
    builder.put("status", status != null ? status.ordinal() : 0);
    builder.put("orderId", orderId);
    builder.put("payOrderId", payOrderId);
    builder.put("tradeNo", tradeNo);
    builder.put("payOrderCreateTime", payOrderCreateTime);
    builder.put("message", message);
    builder.put("extra", extra);
    // A null response becomes an empty string, so the key is always present.
    builder.put("response", response != null ? response : "");
    builder.put("errorCode", errorCode);
    String resultStr = builder.build();

    Logger.d("SPPayListener", ", toString: " + resultStr);
    return resultStr;
  }

  /**
   * Static, so a code can be translated without a result object; unmatched codes return
   * defaultI18nMessage unchanged, even when it is null.
   */
  public static String convertToMessage(int errorCode, String defaultI18nMessage) {
    switch (errorCode) {
      case 10003:
        return "Unknown error.";
      case 10005:
      case 10006:
        return "Network error.";
      default:
        return defaultI18nMessage;
    }
  }
}
