package com.bravovio.web;

import java.io.File;
import java.io.InputStream;

/**
 * What HttpConnectUtils needs from an HTTP client. Each call blocks; failures give null or false.
 */
public interface HttpEngine {

    HttpResponse execute(HttpRequest request);

    HttpStreamResponse openStream(HttpRequest request);

    InputStream openInputStream(HttpRequest request);

    /**
     * Writes the body to temp (resuming from its length) and renames it to output, or appends
     * straight to output when temp is null.
     */
    boolean download(HttpRequest request, File output, File temp);
}
