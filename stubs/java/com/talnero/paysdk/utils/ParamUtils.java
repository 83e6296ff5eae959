// Stand-in for the pay SDK's parameter encoding: the merchant parameters as Base64 of their JSON.
package com.talnero.paysdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class ParamUtils {
    public static String encodeParams(Map<String, String> params) {
        return Base64.encodeToString(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
