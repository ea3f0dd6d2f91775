package com.bravovio.web;

import java.net.InetAddress;
import java.util.List;

/**
 * Host settings of the web layer.
 *
 * <p>Override: the hosts written in the code are placeholders. {@link #setOverride(String)} with a
 * base such as {@code "http://127.0.0.1:8080"} sends every request of this layer there: the
 * scheme, host and port of each URL are replaced by the base (a path in the base is put in front
 * of the request's path), the path and query are kept. The same holds for the https attempts made
 * by WebLoader, for HttpRequest.getUriStr() (which WebViews load) and for any URL passed to
 * {@link #rewrite(String)}. Requests sent through the override carry the original host in an
 * {@code X-Forwarded-Host} header. The override starts from the system property
 * {@code bravovio.web.base} (for example {@code -Dbravovio.web.base=http://127.0.0.1:8080});
 * {@code setOverride(null)} turns it off.
 */
public class HostTable {

    public static final String PROPERTY_BASE = "bravovio.web.base";
    public static final String HEADER_ORIGINAL_HOST = "X-Forwarded-Host";

    private static volatile String override = normalize(System.getProperty(PROPERTY_BASE));

    /**
     * Addresses to use for the host instead of the system DNS. The app keeps no fixed addresses,
     * so this gives null and OkHttpEngine falls back to the system DNS.
     */
    public static List<InetAddress> lookup(String host) {
        return null;
    }

    public static void setOverride(String base) {
        override = normalize(base);
    }

    public static String getOverride() {
        return override;
    }

    /**
     * The URL with its scheme, host and port replaced by the override; unchanged when no override
     * is set or the URL is not http(s).
     */
    public static String rewrite(String url) {
        String base = override;
        if (base == null || url == null) {
            return url;
        }
        int start;
        if (url.regionMatches(true, 0, "http://", 0, 7)) {
            start = 7;
        } else if (url.regionMatches(true, 0, "https://", 0, 8)) {
            start = 8;
        } else {
            return url;
        }
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String rest = url.substring(end);
        if (rest.length() > 0 && rest.charAt(0) != '/') {
            rest = "/" + rest;
        }
        return base + rest;
    }

    /**
     * The host of an http(s) URL, or null.
     */
    static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        int start;
        if (url.regionMatches(true, 0, "http://", 0, 7)) {
            start = 7;
        } else if (url.regionMatches(true, 0, "https://", 0, 8)) {
            start = 8;
        } else {
            return null;
        }
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(start, end);
    }

    private static String normalize(String base) {
        if (base == null) {
            return null;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base.length() == 0 ? null : base;
    }
}
