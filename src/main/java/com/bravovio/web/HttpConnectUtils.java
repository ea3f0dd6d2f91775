package com.bravovio.web;

import java.io.File;
import java.util.ArrayList;

/**
 * Blocking HTTP calls through OkHttpEngine. Every request gets the default headers it does not
 * set itself; the default queries are added by HttpRequest.getUriStr().
 */
public class HttpConnectUtils {

    private static final ArrayList<String[]> defaultHeaders = new ArrayList<String[]>();
    private static final ArrayList<String[]> defaultQueries = new ArrayList<String[]>();

    private static HttpEngine engine() {
        return OkHttpEngine.getInstance();
    }

    /**
     * Null when no response came (no connection, timeout, bad URL).
     */
    public static HttpResponse connect(HttpRequest request) {
        if (request == null) {
            return null;
        }
        return engine().execute(withDefaults(request));
    }

    public static HttpStreamResponse connectStream(HttpRequest request) {
        if (request == null) {
            return null;
        }
        return engine().openStream(withDefaults(request));
    }

    public static boolean download(HttpRequest request, File output, File temp) {
        if (request == null) {
            return false;
        }
        return engine().download(withDefaults(request), output, temp);
    }

    /**
     * Sets the header sent with every request; a second call for the same name replaces it.
     */
    public static void addDefaultHeader(String name, String value) {
        put(defaultHeaders, name, value);
    }

    public static void removeDefaultHeader(String name) {
        remove(defaultHeaders, name);
    }

    /**
     * Sets the query added to every request's URL; a second call for the same name replaces it.
     */
    public static void addDefaultQuery(String name, String value) {
        put(defaultQueries, name, value);
    }

    public static void removeDefaultQuery(String name) {
        remove(defaultQueries, name);
    }

    static String[][] getDefaultQueries() {
        synchronized (defaultQueries) {
            return defaultQueries.toArray(new String[defaultQueries.size()][]);
        }
    }

    private static HttpRequest withDefaults(HttpRequest request) {
        String[][] headers;
        synchronized (defaultHeaders) {
            headers = defaultHeaders.toArray(new String[defaultHeaders.size()][]);
        }
        String originalHost = HostTable.getOverride() != null ? HostTable.hostOf(request.url) : null;
        if (headers.length == 0 && originalHost == null) {
            return request;
        }
        HttpRequest copy = new HttpRequest(request);
        for (String[] header : headers) {
            if (!copy.hasHeader(header[0])) {
                copy.addHeader(header[0], header[1]);
            }
        }
        if (originalHost != null && !copy.hasHeader(HostTable.HEADER_ORIGINAL_HOST)) {
            copy.addHeader(HostTable.HEADER_ORIGINAL_HOST, originalHost);
        }
        return copy;
    }

    private static void put(ArrayList<String[]> list, String name, String value) {
        if (name == null) {
            return;
        }
        synchronized (list) {
            for (String[] item : list) {
                if (item[0].equals(name)) {
                    item[1] = value != null ? value : "";
                    return;
                }
            }
            list.add(new String[]{name, value != null ? value : ""});
        }
    }

    private static void remove(ArrayList<String[]> list, String name) {
        synchronized (list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i)[0].equals(name)) {
                    list.remove(i);
                }
            }
        }
    }
}
