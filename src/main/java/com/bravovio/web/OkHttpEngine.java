/*
 * Carries out HTTP requests through OkHttp, using one lazily created instance that implements
 * HttpEngine. Each public call turns an HttpRequest into an OkHttp Request with
 * buildRequestFromOffset, picks a client from getClient, and runs it synchronously on the calling
 * thread. Clients are cached by timeout in two SparseArrays, one for redirect-following requests
 * and one for the rest. All clients share a resolver that tries HostTable before the system DNS.
 * Caught exceptions are not rethrown: execute, openStream and openInputStream return null, and
 * download returns false.
 */
package com.bravovio.web;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @ClassName OkHttpEngine
 */
public class OkHttpEngine implements HttpEngine {

    /**
     * Fallback content types: octet-stream for file parts and raw post data, text/plain for text
     * parts, and form-urlencoded for form data and for POST bodies built from the query.
     */
    static final private MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");
    static final private MediaType TEXT_PLAIN_TYPE = MediaType.parse("text/plain");
    static final private MediaType FORM_URLENCODED_TYPE = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * Client caches keyed by timeout in seconds, where 0 means the default timeouts. clients holds
     * clients that do not follow redirects and redirectClients holds those that do. Clients built
     * for the self-cert retry are never stored here.
     */
    private SparseArray<OkHttpClient> clients = new SparseArray<>();
    private SparseArray<OkHttpClient> redirectClients = new SparseArray<>();

    /**
     * Resolver shared by every client. Names listed in HostTable win, and the system resolver is
     * asked only when HostTable gives null or an empty list.
     */
    private Dns dns = new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            List<InetAddress> list =  HostTable.lookup(hostname);
            if (list == null || list.isEmpty())
                list = Dns.SYSTEM.lookup(hostname);

            return list;
        }
    };

    private static OkHttpEngine instance;

    private OkHttpEngine() {

    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static OkHttpEngine getInstance() {
        if (instance == null) {
            instance = new OkHttpEngine();
        }
        return instance;
    }
    private Request buildRequest(HttpRequest httpRequest) {
        return buildRequestFromOffset(httpRequest, 0);
    }

    /**
     * Builds the request in three stages: URL with network-only cache control, then headers, then
     * at most one body. A positive from adds a Range header so the server sends only the tail of
     * the resource, which download uses to resume.
     */
    private Request buildRequestFromOffset(HttpRequest httpRequest, long from) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(httpRequest.getUriStr())
                .cacheControl(CacheControl.FORCE_NETWORK);

        // Headers form a singly linked list. The first one replaces any header of the same name
        // and the rest are appended, so repeated names are all kept.
        HttpHeader header = httpRequest.headers;
        HttpHeader nextHeader;
        if (header != null) {
            requestBuilder.header(header.name, header.value);
            nextHeader = header.next;
            while (nextHeader != null) {
                requestBuilder.addHeader(nextHeader.name, nextHeader.value);
                nextHeader = nextHeader.next;
            }
        }

        // For example, from = 1000 yields "Range: bytes=1000-", asking for everything from offset
        // 1000 to the end.
        if (from > 0) {
            requestBuilder.addHeader("Range", "bytes=" + from + "-");
        }

        String query = httpRequest.getQuery();
        byte[] postData;
        MediaType contentType;
        // The body choice is ordered: multipart parts win over postData, which wins over formData.
        // Only when none of these is set does a POST get the query string as its body.
        if (httpRequest.parts != null ) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            for (HttpRequest.Part mp : httpRequest.parts) {
                if (mp == null)
                    continue;

                // Text parts fall back to text/plain and file parts to octet-stream when their
                // content type is empty or fails to parse. Parts without a name are added bare,
                // with no Content-Disposition header.
                if (mp.file == null) {
                    contentType = null;
                    if (!TextUtils.isEmpty(mp.contentType))
                        contentType = MediaType.parse(mp.contentType);
                    if (contentType == null)
                        contentType = TEXT_PLAIN_TYPE;

                    if (TextUtils.isEmpty(mp.name)) {
                        builder.addPart(RequestBody.create(contentType, mp.value));
                    } else {
                        builder.addFormDataPart(mp.name, null, RequestBody.create(contentType, mp.value));
                    }
                } else {
                    contentType = null;
                    if (!TextUtils.isEmpty(mp.contentType))
                        contentType = MediaType.parse(mp.contentType);
                    if (contentType == null)
                        contentType = OCTET_STREAM_TYPE;

                    if (TextUtils.isEmpty(mp.name)) {
                        builder.addPart(RequestBody.create(contentType, mp.file));
                    } else {
                        // Named file parts send the file's own name as the filename.
                        builder.addFormDataPart(mp.name, mp.file.getName(),
                                RequestBody.create(contentType, mp.file));
                    }
                }
            }

            // Each query pair becomes an extra form field, and a pair with no '=' gets an empty
            // value, so "a=1&b" gives a=1 and b="".
            if (!TextUtils.isEmpty(query)) {
                String pa[] = query.split("&");
                String item[];
                for (String s : pa) {
                    item = s.split("=");
                    builder.addFormDataPart(item[0], item.length > 1 ? item[1] : "");
                }
            }

            requestBuilder.post(builder.build());
        } else {
            postData = httpRequest.postData;
            if (postData != null) {
                RequestBody requestBody;
                // A positive postDataLength sends only the slice of postDataLength bytes starting
                // at postDataOffset; otherwise the whole array is sent.
                if (httpRequest.postDataLength > 0) {
                    requestBody = RequestBody.create(OCTET_STREAM_TYPE, postData,
                            httpRequest.postDataOffset, httpRequest.postDataLength);
                } else
                    requestBody = RequestBody.create(OCTET_STREAM_TYPE, postData);

                // When a query is present, the raw body becomes an unnamed first part of a
                // multipart body with the builder's default type, followed by the query fields.
                if (!TextUtils.isEmpty(query)) {
                    MultipartBody.Builder builder = new MultipartBody.Builder();
                    builder.addPart(requestBody);

                    String pa[] = query.split("&");
                    String item[];
                    for (String s : pa) {
                        item = s.split("=");
                        builder.addFormDataPart(item[0], item.length > 1 ? item[1] : "");
                    }
                    requestBuilder.post(builder.build());
                } else
                    requestBuilder.post(requestBody);
            } else {
                // Form data is sent url-encoded as given; a non-empty query wraps it in the same
                // multipart layout as raw post data.
                String data = httpRequest.formData;
                if (!TextUtils.isEmpty(data)) {
                    RequestBody requestBody = RequestBody.create(FORM_URLENCODED_TYPE, data);
                    if (!TextUtils.isEmpty(query)) {
                        MultipartBody.Builder builder = new MultipartBody.Builder();
                        builder.addPart(requestBody);

                        String pa[] = query.split("&");
                        String item[];
                        for (String s : pa) {
                            item = s.split("=");
                            builder.addFormDataPart(item[0], item.length > 1 ? item[1] : "");
                        }
                        requestBuilder.post(builder.build());
                    } else
                        requestBuilder.post(requestBody);
                } else if ("POST".equalsIgnoreCase(httpRequest.method)){

                    requestBuilder.post(RequestBody.create(FORM_URLENCODED_TYPE, TextUtils.isEmpty(query) ? "" : query));
                }
            }
        }

        return requestBuilder.build();
    }

    /**
     * Builds a new client. A positive timeout applies to connect, write and read alike; zero or
     * less uses 3 seconds to connect and 5 to write and read. Following redirects, both plain and
     * TLS, is switched off only when followRedirects is false.
     */
    private OkHttpClient createClient(int timeout, boolean followRedirects, boolean selfCert) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (timeout > 0) {
            builder.connectTimeout(timeout, TimeUnit.SECONDS);
            builder.writeTimeout(timeout, TimeUnit.SECONDS);
            builder.readTimeout(timeout, TimeUnit.SECONDS);
        } else {
            builder.connectTimeout(3, TimeUnit.SECONDS);
            builder.writeTimeout(5, TimeUnit.SECONDS);
            builder.readTimeout(5, TimeUnit.SECONDS);
        }

        if (!followRedirects) {
            builder.followRedirects(false);
            builder.followSslRedirects(false);
        }

        builder.dns(dns);

        // For the self-cert retry, the client accepts any server certificate chain and any host
        // name. If the SSL context cannot be created, the default socket factory stays in place,
        // but the host name check is still replaced.
        if (selfCert) {
            SSLContext sslContext = null;
            try {
                SSLContext context = SSLContext.getInstance("SSL");
                context.init(null, new TrustManager[]{new X509TrustManager() {
                    @SuppressLint("TrustAllX509TrustManager")
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {

                    }

                    @SuppressLint("TrustAllX509TrustManager")
                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {

                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, new SecureRandom());
                sslContext = context;
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // ignored
            }

            if (sslContext != null)
                builder.sslSocketFactory(sslContext.getSocketFactory());

            builder.hostnameVerifier(new HostnameVerifier() {
                @SuppressLint("BadHostnameVerifier")
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }

        return builder.build();
    }

    /**
     * Negative timeouts are clamped to 0, so they share the default-timeout client. Self-cert
     * clients are built fresh on each call with the request's redirect setting. Other clients are
     * reused; for example, two requests with timeout 10 and followRedirects true get the same
     * instance from redirectClients.
     */
    private OkHttpClient getClient(HttpRequest httpRequest, boolean selfCert) {
        int timeout = httpRequest.timeout;
        if (timeout < 0)
            timeout = 0;

        if (selfCert)
            return createClient(timeout, httpRequest.followRedirects, true);

        SparseArray<OkHttpClient> clientArray = httpRequest.followRedirects ? redirectClients : clients;
        OkHttpClient client = clientArray.get(timeout);
        if (client == null) {
            client = createClient(timeout, httpRequest.followRedirects, false);

            clientArray.put(timeout, client);
        }

        return client;
    }

    // On a handshake failure the request is retried once with a trust-all client, if the request allows it.
    @Override
    public HttpResponse execute(final HttpRequest httpRequest) {
        if (httpRequest == null) {
            return null;
        }

        boolean alreadySelfCert = false;
        boolean needMore;

        do {
            needMore = false;
            try {
                Request request = buildRequest(httpRequest);
                Call call = getClient(httpRequest, alreadySelfCert).newCall(request);
                if (call == null)
                    return null;

                Response response = call.execute();
                Headers headers = response.headers();
                // Headers are flattened into alternating name and value entries, so two headers
                // give an array of four. hdr stays null when there are none.
                String[] hdr = null;
                int headerCount = headers == null ? 0 : headers.size();
                if (headerCount > 0) {
                    ArrayList<String> headerList = new ArrayList<>();
                    for (int i = 0; i < headers.size(); i++) {
                        headerList.add(headers.name(i));
                        headerList.add(headers.value(i));
                    }
                    if (headerList.size() > 0) {
                        hdr = new String[headerList.size()];
                        headerList.toArray(hdr);
                    }

                }

                // The status code is passed through unchecked, so error responses also produce an
                // HttpResponse.
                if (httpRequest.isRawData()) {
                    byte[] data = response.body() != null ? response.body().bytes() : null;

                    return new HttpResponse(response.code(), data, hdr);
                } else {
                    String data = response.body() != null ? response.body().string() : null;
                    return new HttpResponse(response.code(), data, hdr);
                }
            } catch (SSLHandshakeException spe) {
                if (!alreadySelfCert && httpRequest.allowSelfCert) {
                    alreadySelfCert = true;
                    needMore = true;
                }
            } catch (Exception e) {
                // ignored
            }
        } while (needMore);

        return null;
    }

    @Override
    public HttpStreamResponse openStream(HttpRequest httpRequest) {
        if (httpRequest == null)
            return null;

        try {
            Request request = buildRequest(httpRequest);
            Response response = getClient(httpRequest, false).newCall(request).execute();

            ResponseBody body = response.body();
            if (body == null)
                return null;

            return new HttpStreamResponse(response.code(),  body.contentLength(), body.byteStream());
        } catch (IllegalArgumentException | IOException e) {
            // ignored
        }

        return null;
    }

    @Override
    public InputStream openInputStream(HttpRequest httpRequest) {
        if (httpRequest == null)
            return null;

        try {
            Request request = buildRequest(httpRequest);
            Response response = getClient(httpRequest, false).newCall(request).execute();
            if (response.body() == null)
                return null;

            return response.body().byteStream();
        } catch (IllegalArgumentException | IOException e) {
            // ignored
        }

        return null;
    }

    @Override
    public boolean download(final HttpRequest httpRequest, File output, File temp) {
        if (httpRequest == null || output == null)
            return false;

        boolean needMore;
        do {
            needMore = true;
            try {
                // A missing temp file has length 0, so no Range header is sent.
                final long from = temp != null ? temp.length() : 0;
                Request request = buildRequestFromOffset(httpRequest, from);
                Response response = getClient(httpRequest, false).newCall(request).execute();
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body == null)
                        return false;

                    InputStream is = body.byteStream();
                    FileOutputStream fos = null;
                    byte[] buf = new byte[64 * 1024];
                    int read;

                    try {
                        // A 206 means the server honoured the Range, so the temp file is appended
                        // to. Any other success code carries the whole body, so the temp file is
                        // overwritten. Without temp, output is written from scratch.
                        fos = temp != null ? new FileOutputStream(temp, response.code() == 206) :
                                new FileOutputStream(output);
                        do {
                            read = is.read(buf);
                            if (read > 0)
                                fos.write(buf, 0, read);
                        } while (read != -1);
                    } finally {
                        is.close();
                        if (fos != null)
                            fos.close();
                    }

                    // The temp file replaces output only after the full body is written, and the
                    // result is whether the rename succeeded.
                    if (temp != null)
                        return temp.renameTo(output);

                    return true;
                } else if (response.code() == 416 && temp != null) {
                    // Range not satisfiable: drop the partial file and start over
                    response.close();
                    temp.delete();
                } else {
                    // Any other non-success status ends the download as a failure.
                    response.close();
                    return false;
                }
            } catch (IllegalArgumentException | IOException e) {
                // A network or file error ends the loop with false, and the temp file is left in
                // place for a later resume.
                needMore = false;
            }
        } while (needMore);
        return false;
    }
}
