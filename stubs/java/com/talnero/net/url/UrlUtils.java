// Stand-in for the vendored URL helpers: the query of a URL (also one behind a "#/" route) as a map.
package com.talnero.net.url;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlUtils {
    public static Map<String, String> getQueryParams(String url) {
        Map<String, String> params = new HashMap<>();
        int start = url.indexOf('?');
        if (start < 0) return params;
        String query = url.substring(start + 1);
        if (query.indexOf('#') >= 0) query = query.substring(0, query.indexOf('#'));
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception ignore) {
            }
        }
        return params;
    }
}
