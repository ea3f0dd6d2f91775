package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's remote backend, which can't be had here: the comic API behind
 * com.sysato.comic.logics.api.HttpApi and PassportApi, the Retrofit service app.home.ApiService
 * (search, home, categories), and the other hosts the web layer calls (ad config, tracking,
 * points, community forum, domain config, web lines, family apps, pay pages). A plain JDK
 * HttpServer on this machine with a small made-up data set (Catalog) and in-memory state (Store):
 * it pages lists, finds details by id, searches by word, keeps comments and likes, registers and
 * logs in accounts with tokens, syncs favourites and history per token, sells episodes for coins
 * (a new account has none, so a paid episode stays locked) and draws its images as PNGs.
 *
 * <p>The app reaches it through the web layer's host override
 * (com.bravovio.web.HostTable.setOverride("http://127.0.0.1:PORT") or
 * -Dbravovio.web.base=http://127.0.0.1:PORT): the placeholder hosts in the code stay, only the
 * scheme, host and port are replaced, so routes here go by path alone.
 *
 * <p>Alone: {@code javac -d /tmp/backend-server stubs/backend/*.java && java -cp /tmp/backend-server
 * backend.BackendServer 8080}.
 */
public final class BackendServer {

    /** One request, already read: query and form fields, body, headers. */
    static final class Req {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        String body = "";
        byte[] rawBody = new byte[0];
        final Map<String, String> headers = new HashMap<>();
        Store.User user;

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        int intParam(String name, int def) {
            return Json.toInt(params.get(name), def);
        }

        String token() {
            String t = headers.get("access-token");
            if (t == null || t.isEmpty()) {
                t = params.get("access_token");
            }
            return t == null || t.isEmpty() ? null : t;
        }
    }

    /** One answer: JSON text, or bytes with a content type. */
    static final class Resp {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;

        static Resp json(Object value) {
            Resp r = new Resp();
            r.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp bytes(String contentType, byte[] body) {
            Resp r = new Resp();
            r.contentType = contentType;
            r.body = body;
            return r;
        }

        static Resp text(String contentType, String text) {
            return bytes(contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Resp notFound(String path) {
            Resp r = json(Json.obj("status", "failed", "error_code", 404, "message", "no route " + path));
            r.status = 404;
            return r;
        }
    }

    interface Handler {
        Resp handle(Req req) throws Exception;
    }

    private static HttpServer server;
    private static java.util.concurrent.ExecutorService executor;
    private static Store store;
    private static final Map<String, Handler> ROUTES = new LinkedHashMap<>();
    private static final Map<String, Handler> PREFIXES = new LinkedHashMap<>();
    private static final Map<String, Handler> PATTERNS = new LinkedHashMap<>();

    private BackendServer() {
    }

    static void route(String path, Handler handler) {
        ROUTES.put(path, handler);
    }

    static void prefix(String pathPrefix, Handler handler) {
        PREFIXES.put(pathPrefix, handler);
    }

    /** A route for every path matching the regular expression, tried after exact paths and prefixes. */
    static void pattern(String regex, Handler handler) {
        PATTERNS.put(regex, handler);
    }

    /**
     * Answers of these paths parse into PostResult-style models, whose "data" is the message
     * text: a refusal carries its message there too.
     */
    static void messageInData(String... paths) {
        for (String path : paths) {
            Handler inner = ROUTES.get(path);
            ROUTES.put(path, req -> {
                Resp resp = inner.handle(req);
                if (resp.status == 200 && resp.contentType.startsWith("application/json")) {
                    Object parsed = Json.parse(new String(resp.body, StandardCharsets.UTF_8));
                    if (parsed instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) parsed;
                        if (!"success".equals(map.get("status")) && map.get("data") == null) {
                            map.put("data", map.get("message"));
                            return Resp.json(map);
                        }
                    }
                }
                return resp;
            });
        }
    }

    static Store store() {
        return store;
    }

    /**
     * Starts the server on 127.0.0.1 at the given port (0 picks a free one) with a fresh store,
     * and returns the port. A server already running is stopped first.
     */
    public static synchronized int start(int port) {
        stop();
        try {
            store = new Store();
            if (ROUTES.isEmpty()) {
                ComicRoutes.register();
                AccountRoutes.register();
                OtherRoutes.register();
                AdRoutes.register();
                CommunityRoutes.register();
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", BackendServer::serve);
            executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.start();
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("backend server could not start on port " + port, e);
        }
    }

    /** The base URL of the running server, for the web layer's host override. */
    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The seconds of play reported for an episode since the server started. */
    public static synchronized int playedSeconds(int episodeId) {
        return store == null ? 0 : store.playedSeconds(episodeId);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
            executor = null;
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int actual = start(port);
        System.out.println("backend replacement listening on http://127.0.0.1:" + actual);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Resp resp;
        String path = exchange.getRequestURI().getRawPath();
        try {
            Req req = read(exchange);
            path = req.path;
            req.user = store.byToken(req.token());
            resp = dispatch(req);
        } catch (Exception e) {
            resp = Resp.json(Json.obj("status", "failed", "error_code", 500, "message", String.valueOf(e)));
            resp.status = 500;
        }
        if (resp.status == 404) {
            System.err.println("backend replacement: no route for " + exchange.getRequestMethod() + " " + path);
        }
        exchange.getResponseHeaders().set("Content-Type", resp.contentType);
        exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(resp.body);
        }
    }

    static Resp dispatch(Req req) throws Exception {
        Handler handler = ROUTES.get(req.path);
        if (handler == null) {
            String best = null;
            for (String p : PREFIXES.keySet()) {
                if (req.path.startsWith(p) && (best == null || p.length() > best.length())) {
                    best = p;
                }
            }
            handler = best != null ? PREFIXES.get(best) : null;
        }
        if (handler == null) {
            for (Map.Entry<String, Handler> p : PATTERNS.entrySet()) {
                if (req.path.matches(p.getKey())) {
                    handler = p.getValue();
                    break;
                }
            }
        }
        return handler != null ? handler.handle(req) : Resp.notFound(req.path);
    }

    private static Req read(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        path = URLDecoder.decode(path, "UTF-8");
        // A base URL given with the original host as its first segment still lands on the route.
        int second = path.indexOf('/', 1);
        if (second > 0 && path.substring(1, second).contains(".")) {
            path = path.substring(second);
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        req.path = path;
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        parseForm(exchange.getRequestURI().getRawQuery(), req.params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            req.rawBody = bytes.toByteArray();
        }
        String type = req.headers.getOrDefault("content-type", "");
        if (!type.startsWith("multipart/")) {
            req.body = new String(req.rawBody, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded") || (!req.body.isEmpty()
                    && !req.body.startsWith("{") && !req.body.startsWith("[") && req.body.contains("="))) {
                parseForm(req.body, req.params);
            }
        }
        return req;
    }

    /** Adds a=b&c=d pairs; a name seen before keeps its first non-empty value. */
    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
                String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
                String old = into.get(name);
                if (old == null || old.isEmpty()) {
                    into.put(name, value);
                }
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException ignored) {
                // a malformed pair is skipped
            }
        }
    }

    // ---- envelopes shared by the route classes ----

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The usual success envelope with the payload under "data". */
    static Resp ok(Object data) {
        return Resp.json(Json.obj("status", "success", "error_code", 0, "message", "", "timestamp", now(), "data", data));
    }

    /** Success envelope with more top-level keys after "data". */
    static Resp ok(Object data, Object... more) {
        Map<String, Object> map = Json.obj("status", "success", "error_code", 0, "message", "", "timestamp", now(), "data", data);
        map.putAll(Json.obj(more));
        return Resp.json(map);
    }

    static Resp fail(int code, String message) {
        return Resp.json(Json.obj("status", "failed", "error_code", code, "message", message, "timestamp", now(), "data", null));
    }

    /** For PostResult-style answers, where "data" is a message string. */
    static Resp done(String message) {
        return Resp.json(Json.obj("status", "success", "error_code", 0, "message", message, "timestamp", now(), "data", message));
    }

    static final int ERR_LOGIN = 1001;
    static final int ERR_NOT_FOUND = 1004;
    static final int ERR_BAD_REQUEST = 1005;
    static final int ERR_COINS = 2001;
    static final int ERR_LOCKED = 2003;

    static Resp needLogin() {
        return fail(ERR_LOGIN, "Please log in first");
    }

    /**
     * One page of a list. Pages count from 1, as the web layer's paging asks for them (no page
     * query: page 1); 0 or less counts as 1.
     */
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = (Math.max(1, page) - 1) * size;
        if (from >= all.size()) {
            return new java.util.ArrayList<>();
        }
        return new java.util.ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }
}
