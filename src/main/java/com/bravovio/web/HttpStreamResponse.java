package com.bravovio.web;

import java.io.InputStream;

/**
 * A response whose body is still to be read from inputStream. contentLength is -1 when the
 * server did not send one.
 */
public class HttpStreamResponse {
    public final int code;
    public final long contentLength;
    public final InputStream inputStream;

    public HttpStreamResponse(int code, long contentLength, InputStream inputStream) {
        this.code = code;
        this.contentLength = contentLength;
        this.inputStream = inputStream;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }
}
