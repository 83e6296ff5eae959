/*
 * Builds form-encoded pairs; add encodes both sides as UTF-8, so add("pid","a b") followed by
 * add("token","x&y") gives "pid=a+b&token=x%26y".
 */
package com.belrato.hd.gold;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL-encoded query string, name=value pairs joined with '&'.
 */
public class QueryString {
    private final StringBuilder query = new StringBuilder();

    public void add(String name, String value) throws UnsupportedEncodingException {
        // The separator goes in only before the second and later pairs.
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    public String getQuery() {
        return query.toString();
    }
}
