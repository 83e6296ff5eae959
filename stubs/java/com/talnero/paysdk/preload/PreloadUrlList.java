// Stand-in for the pay SDK's preload URL list: a JSON array of {"url", "retry"} entries.
package com.talnero.paysdk.preload;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PreloadUrlList {
    public List<PreloadEntry> entries;

    public PreloadUrlList(String urls) {
        try {
            JSONArray array = new JSONArray(urls);
            List<PreloadEntry> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                list.add(new PreloadEntry(jo.getString("url"), jo.optInt("retry", 0)));
            }
            entries = list;
        } catch (Exception e) {
            entries = null;
        }
    }

    public static String defaultUrls(String host) {
        if (TextUtils.isEmpty(host)) return null;
        return "[{\"url\":" + JSONObject.quote(host) + ",\"retry\":1}]";
    }

    public boolean isValid() {
        return entries != null;
    }

    public PreloadEntry getEntry(int index) {
        return entries != null && index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    public String joinUrls() {
        List<String> urls = new ArrayList<>();
        for (PreloadEntry entry : entries) urls.add(entry.url);
        return TextUtils.join(",", urls);
    }

    public static class PreloadEntry {
        public final String url;
        public final int retry;
        public boolean success;
        public int loadCount;

        PreloadEntry(String url, int retry) {
            this.url = url;
            this.retry = retry;
        }

        public boolean shouldRetry() {
            return loadCount <= retry;
        }
    }
}
