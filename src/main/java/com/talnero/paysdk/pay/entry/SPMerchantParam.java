/*
 * Holds the merchant's payment request as a flat map of string keys to string values, which typed
 * getters read back. Builder collects the values; build() first saves a JSON copy of the map in
 * SdkStore, then validates it with checkPara, then copies the map into a new instance. Outside
 * prod, validation failures throw IllegalArgumentException; in prod they only show a toast and the
 * object is still built. The map can travel through a Bundle with writeToBundle and
 * readFromBundle, or through a JSON string with toJsonString and createFromJsonString. Both read
 * paths go through the Builder and are validated again.
 */
package com.talnero.paysdk.pay.entry;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.talnero.common.lang.ObjectStore;
import com.talnero.common.utils.StringUtils;
import com.talnero.paysdk.base.config.SPConfigManager;
import com.talnero.paysdk.base.store.SdkStore;
import com.talnero.paysdk.utils.AmountChecker;
import com.talnero.paysdk.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 商户端请求支付参数
 */
public class SPMerchantParam {

    /**
     * These strings serve as the map keys and also as the Bundle and JSON keys, so renaming one
     * changes what every transfer path writes and reads.
     */
    public static final String KEY_MERCHANT_ID = "merchantId";
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_TOTAL_AMOUNT = "totalAmount";
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_CALLBACK_URL = "callbackUrl";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_CUST_ID = "custId";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_MAIL = "mail";
    public static final String KEY_MOBILE_NO = "mobileNo";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_RETURN_URL = "returnUrl";
    public static final String KEY_TOKEN = "token";

    public static final String KEY_COUNTRY_CODE = "countryCode";
    public static final String KEY_LANGUAGE = "language";

    public static final String KEY_PAY_RESULT_TYPE = "usePayResultType";
    public static final String KEY_PAY_VALID_DURATION = "payValidDuration";

    private static final String CURRENCY_INR = "INR";

    /**
     * The only store behind every getter; the constructor fills it once from the Builder's map.
     */
    private Map<String, String> paraMap = new HashMap<>();

    /**
     * Values for KEY_PAY_RESULT_TYPE; "1" is what getResultPageShowType returns when the key is
     * absent or empty.
     */
    public static final String PAY_RESULT_TYPE_MERCHANT = "0";
    public static final String PAY_RESULT_TYPE_SDK = "1";

    /**
     * Copies the builder's map, so later changes to the builder do not reach this instance. The
     * constructor does no validation itself; only build() validates.
     */
    public SPMerchantParam(Builder builder) {
        paraMap.putAll(builder.paraMap);
    }

    public String getMerchantId() { return getMapValue(KEY_MERCHANT_ID); }

    public String getOrderId() { return getMapValue(KEY_ORDER_ID); }

    public String getAmount() { return getMapValue(KEY_TOTAL_AMOUNT); }

    public String getCurrency() { return getMapValue(KEY_CURRENCY); }

    public String getCallbackUrl() { return getMapValue(KEY_CALLBACK_URL); }

    public String getSubject() { return getMapValue(KEY_SUBJECT); }

    public String getCustId() { return getMapValue(KEY_CUST_ID); }

    public String getDescription() { return getMapValue(KEY_DESCRIPTION); }

    public String getMail() { return getMapValue(KEY_MAIL); }

    public String getMobileNo() { return getMapValue(KEY_MOBILE_NO); }

    public String getExtra() { return getMapValue(KEY_EXTRA); }

    public String getReturnUrl() { return getMapValue(KEY_RETURN_URL); }

    public String getToken() { return getMapValue(KEY_TOKEN); }

    public String getCountryCode() { return getMapValue(KEY_COUNTRY_CODE); }

    public String getLanguage() { return getMapValue(KEY_LANGUAGE); }

    /**
     * A missing key yields null, which is handed to quietParseToLong with 0 as the fallback.
     */
    public long getTimeoutInSeconds() {
        String duration = getMapValue(KEY_PAY_VALID_DURATION);
        return StringUtils.quietParseToLong(duration, 0);
    }

    public String getResultPageShowType() {
        String type = getMapValue(KEY_PAY_RESULT_TYPE);
        // A missing or empty value becomes PAY_RESULT_TYPE_SDK, so callers never get null or "".
        if (TextUtils.isEmpty(type)) { type = PAY_RESULT_TYPE_SDK; }
        return type;
    }

    /**
     * Returns the internal map itself, so changes made through it alter this object and what
     * writeToBundle and toJsonString emit.
     */
    public Map<String, String> getParaMap() { return paraMap; }

    /**
     * 业务主键
     */
    public String getId() { return getMerchantId() + "_" + getOrderId(); }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    private String getMapValue(String key) {
        if (paraMap.containsKey(key)) { return paraMap.get(key); }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Entries come out in HashMap order, which is not fixed.
        for (Map.Entry<String, String> para : paraMap.entrySet()) {
            builder.append("[" + para.getKey() + ", " + para.getValue() + "], ");
        }
        return builder.toString();
    }

    /**
     * Writes every map entry, including keys added through addParams that readFromBundle does not
     * read back. A null param leaves the bundle untouched.
     */
    public static void writeToBundle(SPMerchantParam merchantParam, Bundle bundle) {
        if (merchantParam == null) { return; }
        for (Map.Entry<String, String> para : merchantParam.getParaMap().entrySet()) {
            bundle.putString(para.getKey(), para.getValue());
        }
    }

    /**
     * Only the known keys are copied back, so custom keys are dropped on the round trip. Going
     * through the setters means setMerchantId also writes the merchant id to SdkStore. An empty
     * bundle returns null without validation; otherwise build() validates, which throws outside
     * prod.
     */
    public static SPMerchantParam readFromBundle(Bundle bundle) {
        if(bundle == null) { return null; }
        Builder builder = new Builder();
        if (bundle.containsKey(KEY_MERCHANT_ID)) {
            builder.setMerchantId(bundle.getString(KEY_MERCHANT_ID));
        }
        if (bundle.containsKey(KEY_ORDER_ID)) {
            builder.setOrderId(bundle.getString(KEY_ORDER_ID));
        }
        if (bundle.containsKey(KEY_TOTAL_AMOUNT)) {
            builder.setAmount(bundle.getString(KEY_TOTAL_AMOUNT));
        }
        if (bundle.containsKey(KEY_CURRENCY)) {
            builder.setCurrency(bundle.getString(KEY_CURRENCY));
        }
        if (bundle.containsKey(KEY_CALLBACK_URL)) {
            builder.setCallbackUrl(bundle.getString(KEY_CALLBACK_URL));
        }
        if (bundle.containsKey(KEY_SUBJECT)) {
            builder.setSubject(bundle.getString(KEY_SUBJECT));
        }
        if (bundle.containsKey(KEY_CUST_ID)) {
            builder.setCustId(bundle.getString(KEY_CUST_ID));
        }
        if (bundle.containsKey(KEY_TOKEN)) {
            builder.setToken(bundle.getString(KEY_TOKEN));
        }
        if (bundle.containsKey(KEY_COUNTRY_CODE)) {
            builder.setCountryCode(bundle.getString(KEY_COUNTRY_CODE));
        }
        if (bundle.containsKey(KEY_LANGUAGE)) {
            builder.setLanguage(bundle.getString(KEY_LANGUAGE));
        }
        if (bundle.containsKey(KEY_MAIL)) {
            builder.setMail(bundle.getString(KEY_MAIL));
        }
        if (bundle.containsKey(KEY_MOBILE_NO)) {
            builder.setMobileNo(bundle.getString(KEY_MOBILE_NO));
        }
        if (bundle.containsKey(KEY_DESCRIPTION)) {
            builder.setDescription(bundle.getString(KEY_DESCRIPTION));
        }
        if (bundle.containsKey(KEY_EXTRA)) {
            builder.setExtra(bundle.getString(KEY_EXTRA));
        }
        // The value is written back through setTimeoutInSeconds, so "007" comes back as "7" and a
        // non-numeric value, which prod lets through, as "0".
        if (bundle.containsKey(KEY_PAY_VALID_DURATION)) {
            builder.setTimeoutInSeconds(StringUtils.quietParseToLong(bundle.getString(KEY_PAY_VALID_DURATION), 0));
        }
        if (bundle.containsKey(KEY_RETURN_URL)) {
            // The Builder has no setter for returnUrl, so the value is written straight into the
            // builder's map.
            builder.paraMap.put(KEY_RETURN_URL, bundle.getString(KEY_RETURN_URL));
        }
        if (bundle.containsKey(KEY_PAY_RESULT_TYPE)) {
            builder.setResultPageShowType(bundle.getString(KEY_PAY_RESULT_TYPE));
        }
        if (builder.isEmpty()) { return null; }
        return builder.build();
    }

    /**
     * Outside prod, the exception stops the caller at the first invalid value. In prod, a short
     * toast shows the message when ObjectStore has a context, and building continues.
     */
    private static void processInvalidPara(String msg) {
        if (!SPConfigManager.isProd()) {
            throw new IllegalArgumentException(msg);
        } else {
            Context context = ObjectStore.getContext();
            if (context != null) {
                Toast.makeText(ObjectStore.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject(paraMap);
        return jsonObject.toString();
    }

    /**
     * Returns null for an empty or unparseable string, and also when validation throws, because
     * build() runs inside the try. In prod, invalid params still produce an instance.
     */
    public static SPMerchantParam createFromJsonString(String jsonParam) {
        try {
            Map<String, String> params = JsonUtils.parseToMap(jsonParam);
            if (params != null && params.size() > 0) {
                return new Builder().addParams(params).build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mutable collector; each setter overwrites the previous value for its key and returns this
     * for chaining.
     */
    public static class Builder {
        private Map<String, String> paraMap = new HashMap<>();

        public Builder() { }

        public Builder addParams(Map<String, String> params) {
            paraMap.putAll(params);
            return this;
        }

        public Builder setMerchantId(String merchantId) {
            paraMap.put(KEY_MERCHANT_ID, merchantId);
            // Also records the merchant id in SdkStore as a side effect, before any validation
            // runs.
            SdkStore.put("key_merchant_id", merchantId);
            return this;
        }

        public Builder setOrderId(String orderId) {
            paraMap.put(KEY_ORDER_ID, orderId);
            return this;
        }

        public Builder setAmount(String amount) {
            paraMap.put(KEY_TOTAL_AMOUNT, amount);
            return this;
        }

        public Builder setCurrency(String currency) {
            paraMap.put(KEY_CURRENCY, currency);
            return this;
        }

        public Builder setCallbackUrl(String callbackUrl) {
            paraMap.put(KEY_CALLBACK_URL, callbackUrl);
            return this;
        }

        public Builder setSubject(String subject) {
            paraMap.put(KEY_SUBJECT, subject);
            return this;
        }

        public Builder setCustId(String custId) {
            paraMap.put(KEY_CUST_ID, custId);
            return this;
        }

        public Builder setDescription(String description) {
            paraMap.put(KEY_DESCRIPTION, description);
            return this;
        }

        public Builder setMail(String mail) {
            paraMap.put(KEY_MAIL, mail);
            return this;
        }

        public Builder setMobileNo(String mobileNo) {
            paraMap.put(KEY_MOBILE_NO, mobileNo);
            return this;
        }

        public Builder setExtra(String extra) {
            paraMap.put(KEY_EXTRA, extra);
            return this;
        }

        public Builder setToken(String token) {
            paraMap.put(KEY_TOKEN, token);
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            paraMap.put(KEY_COUNTRY_CODE, countryCode);
            return this;
        }

        public Builder setLanguage(String language) {
            paraMap.put(KEY_LANGUAGE, language);
            return this;
        }

        public Builder setResultPageShowType(String type) {
            paraMap.put(KEY_PAY_RESULT_TYPE, type);
            return this;
        }

        public Builder setTimeoutInSeconds(long timeoutInSeconds) {
            // Stored as a decimal string because the map holds strings only; for example, 300
            // becomes "300".
            paraMap.put(KEY_PAY_VALID_DURATION, timeoutInSeconds + "");
            return this;
        }

        public boolean isEmpty() { return paraMap.size() == 0; }

        /**
         * The SdkStore snapshot is written before checkPara, so it holds the params even when
         * validation then throws.
         */
        public SPMerchantParam build() {
            try {
                SdkStore.put("key_merchant_param", (new JSONObject(paraMap)).toString());
            } catch (Exception e) {
                //ignore
            }
            checkPara();
            return new SPMerchantParam(this);
        }

        /**
         * Required keys are checked in a fixed order, and only the first missing or empty one is
         * reported; subject only has to be present and may be empty. Once all of them pass, the
         * build type, duration and amount checks each run independently, so in prod several toasts
         * can appear. For example, duration "abc" fails to parse, leaves timeoutInSeconds at 0 and
         * so also triggers the greater-than-0 message; "0" triggers only that second message.
         */
        private void checkPara() {
            if (paraMap.size() == 0) {
                processInvalidPara("Invalid request params");
            } else if (isParasEmpty(KEY_MERCHANT_ID)) {
                processInvalidPara( KEY_MERCHANT_ID + " is not present or empty");
            } else if (isParasEmpty(KEY_ORDER_ID)) {
                processInvalidPara( KEY_ORDER_ID + " is not present or empty");
            } else if (isParasEmpty(KEY_TOTAL_AMOUNT)) {
                processInvalidPara(KEY_TOTAL_AMOUNT + " is not present or empty");
            } else if (isParasEmpty(KEY_CURRENCY)) {
                processInvalidPara( KEY_CURRENCY + " is not present");
            } else if (!paraMap.containsKey(KEY_SUBJECT)) {
                processInvalidPara(KEY_SUBJECT + " is not present");
            } else if (isParasEmpty(KEY_CUST_ID)) {
                processInvalidPara(KEY_CUST_ID + " is not present");
            } else if (isParasEmpty(KEY_TOKEN)) {
                processInvalidPara(KEY_TOKEN + " is not present");
            } else if (isParasEmpty(KEY_COUNTRY_CODE)) {
                processInvalidPara(KEY_COUNTRY_CODE + " is not present");
            } else {
                if (SPConfigManager.getBuildType() == null) {
                    processInvalidPara("You must set the buildType by SPConfigManager.setBuildType or pass the valid value by SPPayService.init.");
                }
                if (paraMap.containsKey(KEY_PAY_VALID_DURATION)) {
                    long timeoutInSeconds = 0;
                    try {
                        String duration = paraMap.get(KEY_PAY_VALID_DURATION);
                        timeoutInSeconds = Long.parseLong(duration);
                    } catch (Exception e) {
                        processInvalidPara("The format timeoutInSeconds must be an integer.");
                    }
                    if (timeoutInSeconds <= 0) {
                        processInvalidPara("The value of timeoutInSeconds must be an integer greater than 0.");
                    }
                }
                if (!AmountChecker.isValid(paraMap.get(KEY_TOTAL_AMOUNT))) {
                    processInvalidPara("The amount is invalid. It must be greater than 0 and only supports numbers up to 2 decimals.");
                }
            }
        }

        /**
         * True for an absent key, a null value or an empty string.
         */
        private boolean isParasEmpty(String para) {
            return !paraMap.containsKey(para) || TextUtils.isEmpty(paraMap.get(para));
        }
    }
}
