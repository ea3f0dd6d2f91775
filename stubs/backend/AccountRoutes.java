package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.ERR_BAD_REQUEST;
import static backend.BackendServer.ERR_LOGIN;
import static backend.BackendServer.ERR_NOT_FOUND;
import static backend.BackendServer.done;
import static backend.BackendServer.fail;
import static backend.BackendServer.needLogin;
import static backend.BackendServer.now;
import static backend.BackendServer.ok;
import static backend.BackendServer.page;
import static backend.BackendServer.route;
import static backend.Json.obj;

/**
 * Accounts in the replacement backend: the PassportApi paths (register, login, third-party login,
 * profile edits, binding), the profile, coins and payments, messages, favourite and history sync,
 * and the tracking posts of HttpApi.
 */
final class AccountRoutes {
    private AccountRoutes() {
    }

    private static Store store() {
        return BackendServer.store();
    }

    static Map<String, Object> profileJson(Store.User u) {
        return obj(
                "id", u.id,
                "nickname", u.nickname,
                "image_url", u.imageUrl,
                "facebook_id", u.facebookId,
                "google_id", u.googleId,
                "balance", u.balance,
                "is_vip", 0,
                "is_av_vip", 0,
                "vip_expire_time", 0,
                "av_vip_expire_time", 0,
                "month_card_expire_time", 0,
                "level", 1,
                "gender", u.gender,
                "birthday", u.birthday,
                "email", u.email,
                "email_activated_at", u.emailActivatedAt,
                "readcoupon", u.readCoupons);
    }

    /** RegisterResult / LoginResult: the token sits beside "data". */
    private static BackendServer.Resp session(Store.User u, String message) {
        String token = store().issueToken(u);
        return BackendServer.Resp.json(obj(
                "status", "success", "error_code", 0, "message", message, "timestamp", now(),
                "access_token", token,
                "data", obj("id", u.id, "nickname", u.nickname, "image_url", u.imageUrl)));
    }

    private static Store.User thirdParty(BackendServer.Req req, String kind) {
        String openId = req.param("open_id", "").trim();
        if (openId.isEmpty()) {
            return null;
        }
        String account = kind + ":" + openId;
        Store.User u = store().findAccount(account);
        if (u == null) {
            u = store().newUser(account, null);
            String name = req.param("name", "");
            if (!name.isEmpty()) {
                u.nickname = name;
            }
            String avatar = req.param("avatar", "");
            if (!avatar.isEmpty()) {
                u.imageUrl = avatar;
            }
        }
        if ("google".equals(kind)) {
            u.googleId = openId;
        } else {
            u.facebookId = openId;
        }
        return u;
    }

    static void register() {
        // ---- passport ----
        route("/api/passport/register", req -> {
            String account = req.param("account", "").trim();
            String password = req.param("password", "");
            if (account.isEmpty() || password.length() < 6) {
                return fail(ERR_BAD_REQUEST, account.isEmpty() ? "Enter an account" : "The password needs 6 characters or more");
            }
            synchronized (store()) {
                if (store().findAccount(account) != null) {
                    return fail(ERR_BAD_REQUEST, "This account is already registered");
                }
                return session(store().newUser(account, password), "Registered");
            }
        });
        route("/api/passport/login", req -> {
            Store.User u = store().findAccount(req.param("account", "").trim());
            if (u == null || u.password == null || !u.password.equals(req.param("password"))) {
                return fail(ERR_LOGIN, "Wrong account or password");
            }
            return session(u, "Logged in");
        });
        route("/api/passport/loginGoogle", req -> {
            Store.User u = thirdParty(req, "google");
            return u == null ? fail(ERR_LOGIN, "Google sign-in failed") : session(u, "Logged in");
        });
        route("/api/passport/loginFacebook", req -> {
            Store.User u = thirdParty(req, "facebook");
            return u == null ? fail(ERR_LOGIN, "Facebook sign-in failed") : session(u, "Logged in");
        });
        route("/api/passport/activateEmail", req -> {
            if (req.user == null) {
                return needLogin();
            }
            String email = req.param("email", "").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return fail(ERR_BAD_REQUEST, "Enter a valid email address");
            }
            synchronized (store()) {
                req.user.email = email;
                // no mail goes out from here: the address counts as confirmed at once
                req.user.emailActivatedAt = String.valueOf(now());
            }
            return emailAnswer("A confirmation mail was sent to " + email);
        });
        route("/api/passport/findPassword", req -> {
            String email = req.param("email", "").trim();
            Store.User u = store().findAccount(email);
            if (u == null) {
                synchronized (store()) {
                    for (Store.User each : store().users.values()) {
                        if (email.equalsIgnoreCase(each.email)) {
                            u = each;
                        }
                    }
                }
            }
            return u == null ? fail(ERR_NOT_FOUND, "No account uses this email") : emailAnswer("A reset mail was sent to " + email);
        });
        route("/api/passport/changePassword", req -> {
            if (req.user == null) {
                return needLogin();
            }
            String password = req.param("password", "");
            if (password.length() < 6) {
                return fail(ERR_BAD_REQUEST, "The password needs 6 characters or more");
            }
            synchronized (store()) {
                req.user.password = password;
            }
            return done("Password changed");
        });
        route("/api/passport/updateProfile", req -> {
            if (req.user == null) {
                return needLogin();
            }
            synchronized (store()) {
                String nickname = req.param("nickname");
                if (nickname != null) {
                    if (nickname.trim().isEmpty() || nickname.length() > 20) {
                        return fail(ERR_BAD_REQUEST, "A nickname has 1 to 20 characters");
                    }
                    req.user.nickname = nickname.trim();
                }
                if (req.param("gender") != null) {
                    req.user.gender = req.intParam("gender", -1);
                }
                if (req.param("birthday") != null) {
                    req.user.birthday = req.param("birthday");
                }
            }
            return done("Saved");
        });
        route("/api/passport/uploadImage", req -> {
            if (req.user == null) {
                return BackendServer.Resp.json(obj("status", "failed", "error_code", ERR_LOGIN, "message", "Please log in first", "data", null));
            }
            if (req.rawBody.length <= 1) {
                return BackendServer.Resp.json(obj("status", "failed", "error_code", ERR_BAD_REQUEST, "message", "No image", "data", null));
            }
            synchronized (store()) {
                req.user.imageUrl = Catalog.IMG + "/images/avatar/" + req.user.id + "-" + now() + ".png";
            }
            return BackendServer.Resp.json(obj("status", "success", "error_code", 0, "message", "", "data", obj("url", req.user.imageUrl)));
        });
        route("/api/passport/bindGoogle", req -> bind(req, "google"));
        route("/api/passport/bindFacebook", req -> bind(req, "facebook"));
        route("/api/users/authorization", req -> {
            // the account switcher: the first token that names an account wins
            for (String token : req.param("tokens", req.param("access_token", "")).split(",")) {
                Store.User u = store().byToken(token.trim());
                if (u != null) {
                    return ok(obj("id", u.id, "nickname", u.nickname, "image_url", u.imageUrl, "access_token", token.trim()));
                }
            }
            return fail(-1001, "The account is no longer valid");
        });
        route("/api/users/bindAsiaPacificTelecom", req -> {
            String imsi = req.param("imsi", "").trim();
            if (imsi.isEmpty()) {
                return fail(ERR_BAD_REQUEST, "No SIM");
            }
            Store.User u = store().findAccount("telecom:" + imsi);
            if (u == null) {
                u = store().newUser("telecom:" + imsi, null);
            }
            return ok(store().issueToken(u));
        });

        // ---- profile ----
        route("/api/users/profile", req -> req.user == null ? needLogin() : ok(profileJson(req.user)));
        route("/api/users/pushToken", req -> done("ok"));

        // ---- payment ----
        route("/api/payment/items", req -> {
            List<Object> items = new ArrayList<>();
            for (Object[] item : Catalog.PAYMENT_ITEMS) {
                items.add(obj("item_id", item[0], "shop_id", item[1]));
            }
            return ok(items);
        });
        route("/api/payment/google", req -> {
            // A purchase is credited once per order id, only for a known product in the purchased
            // state (Play's PurchaseState.PURCHASED, 1); nothing here can check a store signature,
            // so nothing else is accepted. An order seen before answers "error" -2002, which the
            // app takes as "already credited, consume it".
            if (req.user == null) {
                return needLogin();
            }
            String productId = req.param("product_id", "");
            String orderId = req.param("order_id", "");
            int coins = Catalog.coinsForProduct(productId);
            if (coins <= 0 || orderId.isEmpty() || req.intParam("purchase_state", -1) != 1) {
                return fail(ERR_BAD_REQUEST, "The purchase could not be verified");
            }
            synchronized (store()) {
                if (!req.user.orders.add(orderId)) {
                    return BackendServer.Resp.json(obj("status", "error", "error_code", -2002,
                            "message", "This order was credited before", "timestamp", now(), "data", ""));
                }
                req.user.balance += coins;
                req.user.recharges.add(0, obj("created_at", now(), "rice", coins, "present", 0,
                        "price", coins / 100 + ".99", "vip", 0, "month_card", -1));
            }
            return done(coins + " coins added");
        });
        // The data set sells no subscription, so no subscription receipt is accepted.
        route("/api/payment/subscription", req -> fail(ERR_BAD_REQUEST, "The subscription could not be verified"));
        route("/api/payment/records", req -> {
            if (req.user == null) {
                return needLogin();
            }
            return ok(page(new ArrayList<>(req.user.recharges), req.intParam("page", 1), ComicRoutes.PAGE_SIZE));
        });

        // ---- app and messages ----
        route("/api/app/config", req -> ok(obj("recharge_describe", "1 coin unlocks a page of fun. Packs start at 100 coins.",
                "readcoupon", Catalog.NEW_USER_READ_COUPONS, "android_comic_prefetch_enabled", true)));
        route("/api/app/configuration", req -> BackendServer.Resp.json(obj("need_upload_failure", false,
                "isHamiPassTrackEnable", false,
                "play_stat", obj("upload_get_sites", false, "upload_get_urls", false, "upload_open_urls", false, "upload_sites", ""),
                "gp_pay_upload", false, "server_maintenance_announcement", "", "show_invite_friends", false)));
        route("/api/app/forceVersion", req -> BackendServer.Resp.json(obj("status", "success", "versioncode", 0,
                "downurl", "", "whatisnew", "")));
        route("/api/app/version", req -> BackendServer.Resp.json(obj("status", "success", "versioncode", 0,
                "downurl", "", "whatisnew", "")));
        route("/api/home/dialog", req -> BackendServer.Resp.json(obj("status", "success", "data", null)));
        route("/api/notices", req -> {
            int latest = req.intParam("latest_id", 0);
            List<Object> out = new ArrayList<>();
            for (Object[] n : Catalog.NOTICES) {
                out.add(obj("id", n[0], "title", n[1], "content", n[2], "create_time", n[3],
                        "is_new", (Integer) n[0] > latest ? 1 : 0, "url", ""));
            }
            return ok(out);
        });
        route("/api/messages/manga", req -> {
            List<Object> out = new ArrayList<>();
            if (req.user != null) {
                out.add(obj("id", 1, "title", "Welcome, " + req.user.nickname, "content",
                        "Episodes " + Catalog.FIRST_PAID_INDEX + " and later cost coins; the first ones are free.",
                        "create_time", req.user.createdAt, "url", ""));
            }
            return ok(out, "total_count", out.size(), "description", "");
        });
        route("/api/messages/other", req -> {
            // replies to this account's comments
            if (req.user == null) {
                return needLogin();
            }
            List<Object> out = new ArrayList<>();
            synchronized (store()) {
                for (Store.Comment c : store().comments.values()) {
                    if (c.userId != req.user.id || c.deleted) {
                        continue;
                    }
                    Catalog.Title t = Catalog.title(c.titleId);
                    for (Store.Reply r : c.replies) {
                        if (!r.deleted && r.userId != req.user.id) {
                            out.add(obj("id", r.id, "comment_id", c.id, "comment_status", 1, "created_at", r.createdAt,
                                    "image", Catalog.IMG + "/images/avatar/" + r.userId + ".png", "message", r.content,
                                    "nickname", r.nickname, "cartoon", obj("comment_count", c.replies.size(),
                                            "episode_title", "", "image", t.cover(), "like_count", c.likes.size(), "title", t.title)));
                        }
                    }
                }
            }
            return ok(page(out, req.intParam("page", 1), ComicRoutes.PAGE_SIZE));
        });
        route("/api/tidings", req -> {
            // the account's own activity, newest first, paged by max_id
            Store.User u = req.user != null ? req.user : store().users.get(req.intParam("user_id", -1));
            if (u == null) {
                return needLogin();
            }
            int maxId = req.intParam("max_id", Integer.MAX_VALUE);
            if (maxId <= 0) {
                maxId = Integer.MAX_VALUE;
            }
            List<Object> out = new ArrayList<>();
            synchronized (store()) {
                List<Store.Comment> mine = new ArrayList<>(store().comments.values());
                Collections.reverse(mine);
                for (Store.Comment c : mine) {
                    if (c.userId == u.id && !c.deleted && c.id < maxId && out.size() < ComicRoutes.PAGE_SIZE) {
                        Catalog.Title t = Catalog.title(c.titleId);
                        out.add(obj("id", c.id, "type", 1, "url", t.actionUrl(), "created_at", c.createdAt,
                                "title", u.nickname + " commented", "subtitle", t.title, "content_text", c.content,
                                "content_object", obj("image", t.cover(), "title", t.title, "line1", t.author,
                                        "line2", t.tagNames(), "score", 0, "star_pk_operation", "",
                                        "likeN", c.likes.size(), "commentN", c.replies.size(), "content", c.content),
                                "user", obj("id", String.valueOf(u.id), "nickname", u.nickname, "image", u.imageUrl, "isVipMovie", false)));
                    }
                }
            }
            return ok(out);
        });
        route("/api/pushMessages", req -> {
            List<Object> messages = new ArrayList<>();
            if (!store().closedTopBarMessages.contains(1)) {
                messages.add(obj("id", 1, "bg_color", "#fff3e0", "text_color", "#333333", "click_url", "truecolor.manga://ranking",
                        "close_after", 0, "is_closeable", true, "close_when_switch", false, "weight", 1,
                        "in_page", Collections.singletonList("home"), "created_at", Catalog.BASE_TIME,
                        "content", Collections.singletonList(obj("text", "See this week's ranking", "color", "#ff6600", "ellipsis", false)),
                        "daily_times", 1));
            }
            List<Object> closed = new ArrayList<>();
            for (Integer id : store().closedTopBarMessages) {
                closed.add(String.valueOf(id));
            }
            return ok(obj("messages", messages, "closed_message_ids", closed));
        });
        route("/api/pushMessages/close", req -> {
            synchronized (store()) {
                store().closedTopBarMessages.add(req.intParam("id", -1));
            }
            return done("Closed");
        });

        // ---- favourites and history, per account ----
        route("/api/favorites/sync", req -> {
            // Body "id:type:operate:time," (operate 0 add, -1 remove; audio adds its own time);
            // answer "id:type:time," for every favourite the account has after the change.
            if (req.user == null) {
                return needLogin();
            }
            StringBuilder out = new StringBuilder();
            synchronized (store()) {
                for (String entry : req.param("data", "").split(",")) {
                    String[] f = entry.trim().split(":");
                    if (f.length < 4) {
                        continue;
                    }
                    int id = Json.toInt(f[0], -1);
                    int type = Json.toInt(f[1], -1);
                    int operate = Json.toInt(f[2], 0);
                    long time = Json.toLong(f[f.length - 1], now());
                    if (id <= 0 || type < 1 || type > 4) {
                        continue;
                    }
                    String key = id + ":" + type;
                    Long old = req.user.favorites.get(key);
                    if (operate == -1) {
                        req.user.favorites.remove(key);
                    } else if (old == null || old < time) {
                        req.user.favorites.put(key, time);
                    }
                }
                for (Map.Entry<String, Long> e : req.user.favorites.entrySet()) {
                    out.append(e.getKey()).append(':').append(e.getValue()).append(',');
                }
            }
            return ok(out.toString());
        });
        route("/api/favorites/detail", req -> {
            List<Object> out = new ArrayList<>();
            for (String id : req.param("ids", "").split(",")) {
                Catalog.Title t = Catalog.title(Json.toInt(id, -1));
                if (t != null) {
                    out.add(obj("id", t.id, "name", t.title, "author", t.author, "img_url", t.cover(),
                            "episodes_count", t.episodes.size(), "status", t.status));
                }
            }
            return ok(out);
        });
        route("/api/favorites/updates", req -> {
            List<Object> out = new ArrayList<>();
            for (String id : req.param("ids", "").split(",")) {
                Catalog.Title t = Catalog.title(Json.toInt(id, -1));
                if (t != null) {
                    out.add(obj("id", t.id, "name", t.title, "episodes_count", t.episodes.size(),
                            "video_episodes_count", t.type == Catalog.VIDEO ? t.episodes.size() : 0,
                            "fee_type", t.allFree ? 0 : 1, "type", t.type, "updated_at", t.updateTime));
                }
            }
            return ok(out);
        });
        route("/api/histories/sync", AccountRoutes::syncHistory);

        // ---- tracking posts of HttpApi: accepted and dropped ----
        for (String path : Arrays.asList("/api/track/link", "/api/track/index", "/api/track/event",
                "/api/track/vendor")) {
            route(path, req -> done("ok"));
        }
        // the play time of an episode (PlayTimeUploader): summed per episode
        route("/api/track/progress", req -> {
            store().addPlayedSeconds(req.intParam("episode_id", 0), req.intParam("seconds", 0));
            return done("ok");
        });
        BackendServer.messageInData("/api/passport/changePassword", "/api/passport/updateProfile",
                "/api/passport/activateEmail", "/api/passport/findPassword", "/api/passport/bindGoogle",
                "/api/passport/bindFacebook", "/api/payment/google", "/api/payment/subscription");
    }

    private static BackendServer.Resp emailAnswer(String message) {
        return BackendServer.Resp.json(obj("status", "success", "error_code", 0, "message", message,
                "timestamp", now(), "data", message, "expire", 24 * 3600)); // seconds the mail's link stays valid
    }

    private static BackendServer.Resp bind(BackendServer.Req req, String kind) {
        if (req.user == null) {
            return needLogin();
        }
        String uid = req.param("uid", "").trim();
        if (uid.isEmpty()) {
            return fail(ERR_BAD_REQUEST, "Sign-in gave no account id");
        }
        synchronized (store()) {
            for (Store.User other : store().users.values()) {
                if (other != req.user && uid.equals("google".equals(kind) ? other.googleId : other.facebookId)) {
                    return fail(ERR_BAD_REQUEST, "This account is bound to another user");
                }
            }
            if ("google".equals(kind)) {
                req.user.googleId = uid;
            } else {
                req.user.facebookId = uid;
            }
        }
        return done("Bound");
    }

    /**
     * Body (field "data") {hash, delete:[{type, cartoon_id, operating_time}], update:[history]}:
     * applied to the account's records; the answer carries every record and a new hash.
     */
    @SuppressWarnings("unchecked")
    private static BackendServer.Resp syncHistory(BackendServer.Req req) {
        if (req.user == null) {
            return needLogin();
        }
        Object parsed;
        try {
            parsed = Json.parse(req.param("data", req.body));
        } catch (IllegalArgumentException e) {
            return fail(ERR_BAD_REQUEST, "Bad history data");
        }
        if (!(parsed instanceof Map)) {
            return fail(ERR_BAD_REQUEST, "Bad history data");
        }
        Map<String, Object> body = (Map<String, Object>) parsed;
        List<Object> items = new ArrayList<>();
        String hash;
        synchronized (store()) {
            Map<String, Map<String, Object>> history = req.user.history;
            Object deletes = body.get("delete");
            if (deletes instanceof List) {
                for (Object o : (List<Object>) deletes) {
                    if (o instanceof Map) {
                        Map<String, Object> d = (Map<String, Object>) o;
                        String key = Json.toInt(d.get("type"), 0) + ":" + Json.toInt(d.get("cartoon_id"), 0);
                        Map<String, Object> old = history.get(key);
                        if (old == null || Json.toLong(old.get("operating_time"), 0) <= Json.toLong(d.get("operating_time"), 0)) {
                            history.remove(key);
                        }
                    }
                }
            }
            Object updates = body.get("update");
            if (updates instanceof List) {
                for (Object o : (List<Object>) updates) {
                    if (o instanceof Map) {
                        Map<String, Object> u = new LinkedHashMap<>((Map<String, Object>) o);
                        String key = Json.toInt(u.get("type"), 0) + ":" + Json.toInt(u.get("cartoon_id"), 0);
                        Map<String, Object> old = history.get(key);
                        if (old == null || Json.toLong(old.get("operating_time"), 0) <= Json.toLong(u.get("operating_time"), 0)) {
                            history.put(key, u);
                        }
                    }
                }
            }
            items.addAll(history.values());
            hash = store().nextHistoryHash(req.user);
        }
        return ok(obj("hash", hash, "status", 1, "data", items));
    }
}
