package com.bravovio.web;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP request for HttpConnectUtils and WebLoader, built with chained setters.
 *
 * <p>A GET sends its query in the URL. A POST (setBody, addMultiPart, post(), or
 * setMethod("POST")) sends its query in the body, as form fields or multipart parts, and the URL
 * carries only the default queries of HttpConnectUtils.
 */
public class HttpRequest {

    /**
     * One multipart part: a text value or a file.
     */
    public static class Part {
        public String name;
        public String value;
        public File file;
        public String contentType;

        public Part(String name, String value, File file, String contentType) {
            this.name = name;
            this.value = value;
            this.file = file;
            this.contentType = contentType;
        }
    }

    public String url;
    public String method = "GET";
    public HttpHeader headers;
    public List<Part> parts;
    public byte[] postData;
    public int postDataOffset;
    public int postDataLength;
    /**
     * The body set by setBody, sent as application/x-www-form-urlencoded.
     */
    public String formData;
    /**
     * Seconds; 0 uses the engine's defaults.
     */
    public int timeout;
    public boolean followRedirects = true;
    public boolean allowSelfCert;
    /**
     * Try the https form of an http URL first.
     */
    public boolean httpsFallback;
    /**
     * Try the URL through each line of RuleManager.
     */
    public boolean usePriority;
    /**
     * Run on WebLoader's serial queue.
     */
    public boolean singleTask;
    /**
     * Drop the cached result and load the first page again.
     */
    public boolean refresh;
    /**
     * Load the next page of a paged result.
     */
    public boolean paging;
    /**
     * A paging load hands back only the items of the page it loaded, not those of every page so
     * far.
     */
    public boolean pageOnly;
    private boolean rawData;

    private final ArrayList<String[]> queries = new ArrayList<String[]>();

    public HttpRequest(String url) {
        this.url = url;
    }

    /**
     * A copy with its own query and header lists, so what is added to one does not show in the
     * other.
     */
    public HttpRequest(HttpRequest other) {
        this.url = other.url;
        this.method = other.method;
        for (HttpHeader h = other.headers; h != null; h = h.next) {
            addHeader(h.name, h.value);
        }
        this.parts = other.parts != null ? new ArrayList<Part>(other.parts) : null;
        this.postData = other.postData;
        this.postDataOffset = other.postDataOffset;
        this.postDataLength = other.postDataLength;
        this.formData = other.formData;
        this.timeout = other.timeout;
        this.followRedirects = other.followRedirects;
        this.allowSelfCert = other.allowSelfCert;
        this.httpsFallback = other.httpsFallback;
        this.usePriority = other.usePriority;
        this.singleTask = other.singleTask;
        this.refresh = other.refresh;
        this.paging = other.paging;
        this.pageOnly = other.pageOnly;
        this.rawData = other.rawData;
        this.queries.addAll(other.queries);
    }

    public static HttpRequest create(String url) {
        return new HttpRequest(url);
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(url).setMethod("POST");
    }

    public static HttpRequest newGetRequest(String url) {
        return get(url);
    }

    public static HttpRequest newPostRequest(String url) {
        return post(url);
    }

    public HttpRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * The (already encoded) body; makes the request a POST.
     */
    public HttpRequest setBody(String body) {
        this.formData = body;
        this.method = "POST";
        return this;
    }

    public HttpRequest setTimeout(int seconds) {
        this.timeout = seconds;
        return this;
    }

    public HttpRequest setSerialProcess(boolean serial) {
        this.singleTask = serial;
        return this;
    }

    public HttpRequest setAutoSwitchLine(boolean autoSwitch) {
        this.usePriority = autoSwitch;
        return this;
    }

    public HttpRequest setSupportHttps(boolean supportHttps) {
        this.httpsFallback = supportHttps;
        return this;
    }

    public HttpRequest setRefresh(boolean refresh) {
        this.refresh = refresh;
        return this;
    }

    public HttpRequest setGetMore(boolean getMore) {
        this.paging = getMore;
        return this;
    }

    public HttpRequest setPageOnly(boolean pageOnly) {
        this.pageOnly = pageOnly;
        return this;
    }

    /**
     * The body is kept as bytes (HttpResponse.data) instead of text.
     */
    public HttpRequest setRawData(boolean raw) {
        this.rawData = raw;
        return this;
    }

    public boolean isRawData() {
        return rawData;
    }

    public HttpRequest setRedirect(boolean follow) {
        this.followRedirects = follow;
        return this;
    }

    public HttpRequest addQuery(String name, String value) {
        queries.add(new String[]{name, value != null ? value : ""});
        return this;
    }

    public HttpRequest addQuery(String name, int value) {
        return addQuery(name, String.valueOf(value));
    }

    public HttpRequest addQuery(String name, long value) {
        return addQuery(name, String.valueOf(value));
    }

    public HttpRequest addQuery(String name, boolean value) {
        return addQuery(name, String.valueOf(value));
    }

    public HttpRequest addHeader(String name, String value) {
        HttpHeader header = new HttpHeader(name, value);
        if (headers == null) {
            headers = header;
        } else {
            HttpHeader last = headers;
            while (last.next != null) {
                last = last.next;
            }
            last.next = header;
        }
        return this;
    }

    /**
     * Adds a file part; makes the request a multipart POST.
     */
    public HttpRequest addMultiPart(String name, File file) {
        if (parts == null) {
            parts = new ArrayList<Part>();
        }
        parts.add(new Part(name, null, file, null));
        this.method = "POST";
        return this;
    }

    boolean hasHeader(String name) {
        for (HttpHeader h = headers; h != null; h = h.next) {
            if (h.name != null && h.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPost() {
        return "POST".equalsIgnoreCase(method) || formData != null || postData != null || parts != null;
    }

    /**
     * The request's own queries, encoded: {@code a=b&c=d}. Empty when there are none.
     */
    public String getQuery() {
        StringBuilder builder = new StringBuilder();
        for (String[] query : queries) {
            appendQuery(builder, query[0], query[1]);
        }
        return builder.toString();
    }

    /**
     * The URL to send: for a GET with its queries, in any case with the default queries of
     * HttpConnectUtils that the request does not set itself, and through HostTable's override.
     */
    public String getUriStr() {
        StringBuilder builder = new StringBuilder();
        boolean post = isPost();
        if (!post) {
            builder.append(getQuery());
        }
        for (String[] query : HttpConnectUtils.getDefaultQueries()) {
            if (post || !hasQuery(query[0])) {
                appendQuery(builder, query[0], query[1]);
            }
        }
        return HostTable.rewrite(join(url, builder.toString()));
    }

    /**
     * Identifies the request for WebLoader's de-duplication and ResultCache: the URL with the
     * request's own queries and, for a body, its hash. Default queries and the override are left
     * out.
     */
    public String getUriKey() {
        if (url == null) {
            return null;
        }
        String key = join(url, getQuery());
        if (formData != null) {
            key += "#" + formData.hashCode();
        } else if (postData != null) {
            key += "#" + java.util.Arrays.hashCode(postData);
        }
        return key;
    }

    private boolean hasQuery(String name) {
        for (String[] query : queries) {
            if (query[0].equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String join(String url, String query) {
        if (url == null || query.length() == 0) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    private static void appendQuery(StringBuilder builder, String name, String value) {
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(encode(name)).append('=').append(encode(value));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
