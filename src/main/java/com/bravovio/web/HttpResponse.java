package com.bravovio.web;

/**
 * A finished response: the body as text, or as bytes for raw requests, with the headers as a
 * flat array of name, value, name, value...
 */
public class HttpResponse {
    public final int code;
    public final String body;
    public final byte[] data;
    private final String[] headers;

    public HttpResponse(int code, String body, String[] headers) {
        this.code = code;
        this.body = body;
        this.data = null;
        this.headers = headers;
    }

    public HttpResponse(int code, byte[] data, String[] headers) {
        this.code = code;
        this.body = null;
        this.data = data;
        this.headers = headers;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    /**
     * May be null when the response had no headers.
     */
    public String[] getHeaders() {
        return headers;
    }
}
