// Stand-in for the pay SDK's JSON helpers: a flat object to a string map, and a JSON builder.
package com.talnero.paysdk.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static Map<String, String> parseToMap(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    public static class Builder {
        private final JSONObject object = new JSONObject();

        public Builder put(String key, Object value) {
            try {
                object.put(key, value);
            } catch (JSONException ignore) {
            }
            return this;
        }

        public String build() {
            return object.toString();
        }
    }
}
