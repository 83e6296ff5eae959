// Stand-in for the pay SDK's web page parameters: the URL and a value map (title texts, extra,
// the encoded merchant "params", page-set values), Parcelable for the activity's intent and state.
package com.talnero.paysdk.web;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class WebParam implements Parcelable {
    private String url;
    private final HashMap<String, Object> values = new HashMap<>();

    public WebParam() {
    }

    protected WebParam(Parcel in) {
        url = in.readString();
        in.readMap(values, WebParam.class.getClassLoader());
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(String params) {
        putValue("params", params);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    private String text(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    private int resId(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public String getExtra() {
        return text("extra");
    }

    public String getHtmlData() {
        return text("htmlData");
    }

    public String getTitle() {
        return text("title");
    }

    public int getTitleResId() {
        return resId("titleResId");
    }

    public String getRightText() {
        return text("rightText");
    }

    public int getRightTextResId() {
        return resId("rightTextResId");
    }

    public String getRightButtonText() {
        return text("rightButtonText");
    }

    public int getRightButtonResId() {
        return resId("rightButtonResId");
    }

    public boolean isUseWebTitle() {
        return Boolean.parseBoolean(text("useWebTitle"));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            plain.put(entry.getKey(), value instanceof Integer || value == null ? value : value.toString());
        }
        dest.writeMap(plain);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WebParam> CREATOR = new Creator<WebParam>() {
        @Override
        public WebParam createFromParcel(Parcel in) {
            return new WebParam(in);
        }

        @Override
        public WebParam[] newArray(int size) {
            return new WebParam[size];
        }
    };
}
