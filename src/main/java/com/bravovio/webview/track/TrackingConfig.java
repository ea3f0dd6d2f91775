/*
 * Builds the tracking upload address from a private static host. The address is formatted again on
 * each call, with "pay." put in front of the host, over plain http.
 */
package com.bravovio.webview.track;

public class TrackingConfig {

    private static String host = "service.example";

    public static final class UploadUrls{
        public static String uploadUrl() {
            return String.format("http://pay.%s/api/track/upload", host);
        }
    }
}
