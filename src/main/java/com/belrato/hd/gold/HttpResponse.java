/*
 * Immutable pair of an HTTP status code and text, returned by Utils.postHTTP.
 */
package com.belrato.hd.gold;

/**
 * Result of an HTTP call: the status code and the response body (or the error text).
 */
public class HttpResponse {
    /**
     * Holds -1 when the request threw before a response arrived, and otherwise the server's code.
     */
    private final int statusCode;
    private final String statusMessage;

    public HttpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
