package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.BackendServer.ERR_NOT_FOUND;
import static backend.BackendServer.done;
import static backend.BackendServer.fail;
import static backend.BackendServer.now;
import static backend.BackendServer.ok;
import static backend.BackendServer.page;
import static backend.BackendServer.prefix;
import static backend.BackendServer.route;
import static backend.Json.obj;

/**
 * The other hosts of the replacement backend: the Retrofit service app.home.ApiService (search,
 * home blocks, categories, tags, interests, filters), images and media files, novel chapter
 * texts, small web pages, and the ad, tracking, points, community, domain and web-line hosts
 * (ads answer with no vendor and no ad).
 */
final class OtherRoutes {
    private OtherRoutes() {
    }

    static void register() {
        registerService();
        registerFiles();
        registerAds();
        registerCommunity();
        registerConfig();
        registerLegacy();
    }

    // ---- paths kept for the older callers (ApiRequests, ChannelDataManager, the pay SDK) ----
    private static void registerLegacy() {
        route("/api/square/tidingCount", req -> {
            long since = Json.toLong(req.param("visit_time"), 0);
            int count = 0;
            synchronized (BackendServer.store()) {
                for (Store.Comment c : BackendServer.store().comments.values()) {
                    count += c.createdAt > since && !c.deleted ? 1 : 0;
                }
            }
            return ok(count);
        });
        route("/api/search/recommend", req -> ok(cards(Catalog.ranked(1, 0))));
        route("/api/channels/tabs", req -> {
            List<Object> tabs = new ArrayList<>();
            for (Object[] c : Catalog.HOME_CATEGORIES) {
                tabs.add(obj("id", c[0], "name", c[1], "type", c[2]));
            }
            return ok(tabs);
        });
        route("/api/payment/products", req -> {
            List<Object> products = new ArrayList<>();
            int id = 0;
            for (Object[] item : Catalog.PAYMENT_ITEMS) {
                products.add(obj("id", ++id, "name", item[0], "qxcoin", item[2], "activity_qxcoin", 0,
                        "price", (Integer) item[2] / 100 + ".99", "currency", "USD", "support_card", "0",
                        "activity_price", "", "need_vip", "0", "product_name", item[0], "extra_data", ""));
            }
            return ok(products);
        });
        route("/api/payment/thirdPartyVip", req -> ok(obj("id", req.user != null ? req.user.id : 0,
                "vip_expire_time", "", "cibn_expire_time", "", "cstv_expire_time", "", "ugirls_expire_time", "")));
    }

    private static List<Object> cards(List<Catalog.Title> titles) {
        List<Object> out = new ArrayList<>();
        for (Catalog.Title t : titles) {
            out.add(ComicRoutes.card(t));
        }
        return out;
    }

    private static String typeName(int type) {
        switch (type) {
            case Catalog.VIDEO: return "Videos";
            case Catalog.NOVEL: return "Novels";
            case Catalog.AUDIO: return "Audio books";
            default: return "Comics";
        }
    }

    // ---- app.home.ApiService (base https://api.service.example/api/) ----
    private static void registerService() {
        route("/api/search/searchByKeyWords", req -> {
            String word = req.param("text", "");
            List<Object> groups = new ArrayList<>();
            for (int type = 1; type <= 4; type++) {
                // every type has its tab; one with no match shows the app's empty state and recommendations
                groups.add(obj("title", typeName(type), "type", type, "data", cards(Catalog.search(word, type))));
            }
            return ok(groups);
        });
        route("/api/search/searchByKeyWordsAndType", req -> {
            List<Catalog.Title> found = Catalog.search(req.param("text", ""), req.intParam("type", 0));
            // SearchListFragment counts pages from 0 (the first page came with searchByKeyWords)
            return ok(obj("data", cards(page(found, req.intParam("page", 0) + 1, ComicRoutes.PAGE_SIZE)), "total_count", found.size()));
        });
        route("/api/search/getHotWords", req -> ok(Arrays.asList(Catalog.HOT_WORDS)));
        route("/api/search/autoComplete", req -> {
            String word = req.param("word", "").trim().toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<>();
            if (!word.isEmpty()) {
                for (Catalog.Title t : Catalog.TITLES.values()) {
                    if (t.title.toLowerCase(Locale.ROOT).contains(word)) {
                        out.add(t.title);
                    }
                }
            }
            return ok(out);
        });
        route("/api/cartoon/othersLike", req -> {
            int type = req.intParam("type", 0);
            return ok(cards(Catalog.ranked(3, type >= 1 && type <= 4 ? type : 0)));
        });
        route("/api/special/category", req -> {
            List<Object> out = new ArrayList<>();
            for (int type = 1; type <= 4; type++) {
                out.add(obj("id", type, "title", typeName(type), "name", typeName(type), "type", type,
                        "image_url", Catalog.IMG + "/images/icon/category-" + type + ".png"));
            }
            return ok(out);
        });
        route("/api/special/getTags", req -> {
            int categoryId = req.intParam("category_id", 0);
            List<Object> out = new ArrayList<>();
            for (Map.Entry<Integer, String> tag : Catalog.TAGS.entrySet()) {
                List<Catalog.Title> titles = Catalog.withTag(tag.getKey(), categoryId);
                if (!titles.isEmpty()) {
                    out.add(obj("id", tag.getKey(), "title", tag.getValue(), "name", tag.getValue(),
                            "category_id", categoryId, "count", titles.size(),
                            "image_url", titles.get(0).cover(), "img_url", titles.get(0).cover(),
                            "action_url", "truecolor.manga://categoryTag/" + categoryId + "/" + tag.getKey() + "/"));
                }
            }
            return ok(out);
        });
        route("/api/special/filters", req -> {
            List<Object> conditions = new ArrayList<>();
            for (Map.Entry<Integer, String> tag : Catalog.TAGS.entrySet()) {
                conditions.add(obj("title", tag.getValue(), "filter_id", tag.getKey()));
            }
            return ok(Arrays.asList(obj("title", "Genre", "conditions", conditions),
                    obj("title", "Status", "conditions", Arrays.asList(obj("title", "Ongoing", "filter_id", 101),
                            obj("title", "Finished", "filter_id", 102)))));
        });
        route("/api/home/interests", req -> {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<Integer, String> tag : Catalog.TAGS.entrySet()) {
                out.add(obj("id", tag.getKey(), "title", tag.getValue(), "checked", false));
            }
            return ok(out);
        });
        route("/api/home/uploadInterests", req -> done("Saved"));
        route("/api/home/newUserRecommend", req -> {
            // the titles offered to a new user: the most read comics for sex_tag 1, the newest for 2
            List<Catalog.Title> titles = Catalog.ranked(req.intParam("sex_tag", 1) == 2 ? 2 : 1, 1);
            List<Object> out = new ArrayList<>();
            for (Catalog.Title t : titles.subList(0, Math.min(6, titles.size()))) {
                out.add(obj("id", t.id, "name", t.title, "cover", t.cover(), "author", t.author,
                        "status", t.status, "tag", t.tagNames(), "intro", t.description,
                        "last_chapter", t.episodes.isEmpty() ? "" : t.episodes.get(t.episodes.size() - 1).title,
                        "update_time", t.updateTime));
            }
            return ok(out);
        });
        route("/api/home/index", req -> {
            int categoryId = req.intParam("category_id", 1);
            int type = Catalog.homeCategoryType(categoryId);
            List<Catalog.Title> all = Catalog.ranked(1, type);
            List<Object> blocks = new ArrayList<>();
            blocks.add(homeBlock(categoryId * 10 + 1, 1, "Banner", all.subList(0, Math.min(3, all.size()))));
            blocks.add(homeBlock(categoryId * 10 + 2, 3, "Popular", all));
            blocks.add(homeBlock(categoryId * 10 + 3, 5, "New", Catalog.ranked(2, type)));
            blocks.add(homeBlock(categoryId * 10 + 4, 6, "Most liked", Catalog.ranked(3, type)));
            return ok(blocks, "category_id", categoryId);
        });
        route("/api/home/getIndexCategoryChangeNew", req -> {
            // the "change" button of a home block: the next few titles of that block
            int blockId = req.intParam("type_id", 0);
            int type = Catalog.homeCategoryType(blockId / 10);
            List<Catalog.Title> all = Catalog.ranked(1, type);
            int size = 3;
            int pages = Math.max(1, (all.size() + size - 1) / size);
            return ok(cards(page(all, (Math.max(1, req.intParam("page", 1)) - 1) % pages + 1, size)));
        });
    }

    private static Map<String, Object> homeBlock(int id, int type, String title, List<Catalog.Title> titles) {
        return obj("id", id, "category_id", id, "type", type, "title", title, "page", 1,
                "more_url", "truecolor.manga://ranking", "data", cards(titles));
    }

    // ---- images, media, chapter texts, web pages ----
    private static void registerFiles() {
        prefix("/images/", req -> {
            String[] parts = req.path.split("/");
            String kind = parts.length > 2 ? parts[2] : "cover";
            int[] size = Media.sizeFor(kind);
            return BackendServer.Resp.bytes("image/png", Media.png(size[0], size[1], req.path));
        });
        prefix("/media/audio/", req -> {
            int id = Json.toInt(req.path.replaceAll("\\D", ""), 0);
            return BackendServer.Resp.bytes("audio/wav", Media.wav(id));
        });
        prefix("/media/video/", req -> {
            // A stand-in for the episode's video: its tone as a short WAV (no video encoder at hand).
            int id = Json.toInt(req.path.replaceAll("\\D", ""), 0);
            return BackendServer.Resp.bytes("audio/wav", Media.wav(id));
        });
        prefix("/books/", req -> {
            String name = req.path.substring("/books/".length());
            boolean simplified = name.endsWith(".s.txt");
            Catalog.Episode e = Catalog.episode(Json.toInt(name.replaceAll("\\..*", ""), -1));
            if (e == null || Catalog.title(e.titleId).type != Catalog.NOVEL) {
                return BackendServer.Resp.notFound(req.path);
            }
            return BackendServer.Resp.text("text/plain; charset=utf-8", Catalog.chapterText(e, simplified));
        });
        prefix("/web/", req -> BackendServer.Resp.text("text/html; charset=utf-8",
                "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>"
                        + req.path.substring(5).replace('<', ' ') + "</h3><p>A page of the local replacement backend.</p></body></html>"));
        prefix("/share/", req -> BackendServer.Resp.text("text/html; charset=utf-8", "<html><body>Shared title</body></html>"));
        prefix("/forum/", req -> BackendServer.Resp.text("text/html; charset=utf-8", "<html><body>Forum thread</body></html>"));
        // the recharge page: each coin pack as the truecolor://payment/<sku> link that PayGoogleActivity buys
        StringBuilder packs = new StringBuilder();
        for (Object[] item : Catalog.PAYMENT_ITEMS) {
            packs.append("<p><a href=\"truecolor://payment/").append(item[0]).append("\">").append(item[2]).append(" coins</a></p>");
        }
        for (String path : Arrays.asList("/website/payment/index", "/Webpay/payment/index", "/Platform/payment/index")) {
            route(path, req -> BackendServer.Resp.text("text/html; charset=utf-8", "<html><body>" + packs + "</body></html>"));
        }
        // ErrorCodes.getRechargeHistoryUrl (the web layer adds the access_token): that account's recharges
        route("/web/rechargeHistory", req -> {
            StringBuilder rows = new StringBuilder();
            if (req.user == null) {
                rows.append("<p>Log in to see your recharges.</p>");
            } else {
                synchronized (BackendServer.store()) {
                    for (Map<String, Object> r : req.user.recharges) {
                        rows.append("<p>").append(CommunityRoutes.date((Long) r.get("created_at"))).append(" +").append(r.get("rice"))
                                .append(" coins, ").append(r.get("price")).append("</p>");
                    }
                }
                rows.append(rows.length() == 0 ? "<p>No recharges yet.</p>" : "");
            }
            return BackendServer.Resp.text("text/html; charset=utf-8", "<html><body><h3>Recharge history</h3>" + rows + "</body></html>");
        });
    }

    // ---- ad hosts: no vendor, no ad; tracking is accepted and dropped ----
    private static void registerAds() {
        route("/api/sites", req -> BackendServer.Resp.json(obj(
                "intervals", obj("banner", 0, "interstitial", 0, "splash", 0, "mini_interstitial", 0, "transition", 0),
                "vendors", obj())));
        BackendServer.Handler noAd = req -> BackendServer.Resp.json(obj("status", "success", "error_code", 0,
                "message", "no ad", "timestamp", now(), "data", null));
        for (String path : Arrays.asList("/api/app/video/files", "/api/sites/loadAdConfigInVideo", "/api/iPEntrance/index",
                "/api/nativeAds", "/api/pixel/media/video/pre_request", "/api/1kxun/banner/request",
                "/api/1kxun/interstitial_ad2/request", "/api/splashes")) {
            route(path, noAd);
        }
        BackendServer.Handler accepted = req -> done("ok");
        prefix("/api/1kxun/", accepted);
        prefix("/api/splashes/", accepted);
        prefix("/api/track/", accepted);
        // AdTracker: /api/{vendor key}/video/{show|click|pause|...}
        BackendServer.pattern("/api/[^/]+/video/[a-z_]+", accepted);
        route("/api/familyApps/apps", req -> ok(Collections.emptyList()));
        route("/api/familyApps/suggestions", req -> ok(Collections.emptyList()));
    }

    // ---- community forum (jp.forum.<domain>/api/...) and points ----
    private static void registerCommunity() {
        BackendServer.Handler emptyList = req -> ok(Collections.emptyList());
        for (String path : Arrays.asList("/api/station/channelsList", "/api/station/roomsList", "/api/forum/ForumVideos",
                "/api/koreaVideos", "/api/koreaVideos/list", "/api/forum/getchannels", "/api/forum/SpecialPosts")) {
            route(path, emptyList);
        }
        route("/api/forum/tags", req -> ok(Arrays.asList(obj("id", 1, "name", "Comics"), obj("id", 2, "name", "Videos"))));
        route("/api/forum/sendPost", req -> req.user == null ? BackendServer.needLogin() : done("Posted"));
        route("/api/forum/uploadImg", req -> ok(obj("url", Catalog.IMG + "/images/page/forum/" + now() + ".png")));
        route("/api/tasks/info", req -> {
            Store.User u = pointsUser(req);
            return BackendServer.Resp.json(obj("status", "success",
                    "data", obj("points", u != null ? u.points : 0, "tasks_wait_completed", 0, "sign_in_status", false)));
        });
        // a task event gives its account TASK_POINTS points and a toast saying so
        route("/api/tasks/uploadTaskEvent", req -> {
            Store.User u = pointsUser(req);
            if (u == null) {
                return BackendServer.Resp.json(obj("status", "error", "data", obj("message", "No such user", "show_toast", false)));
            }
            synchronized (BackendServer.store()) {
                u.points += TASK_POINTS;
            }
            return BackendServer.Resp.json(obj("status", "success",
                    "data", obj("message", "+" + TASK_POINTS + " points (" + u.points + " in all)", "show_toast", true)));
        });
    }

    static final int TASK_POINTS = 10;

    /** The account named by user_id in the points request's data (URL-safe Base64 of JSON). */
    private static Store.User pointsUser(BackendServer.Req req) {
        try {
            String json = new String(java.util.Base64.getUrlDecoder().decode(req.param("data", "")),
                    java.nio.charset.StandardCharsets.UTF_8);
            Object id = ((Map<?, ?>) Json.parse(json)).get("user_id");
            synchronized (BackendServer.store()) {
                return BackendServer.store().users.get(Json.toInt(id, -1));
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- domain config and web lines ----
    private static void registerConfig() {
        // the same placeholder domain the app starts with, so nothing changes
        route("/api.domain.conf", req -> BackendServer.Resp.text("text/plain", "comic-host.example"));
        route("/api/configurations/manga_web_lines_conf.json", req -> ok(Collections.emptyList()));
        prefix("/api/static/live.roomid/", req -> fail(ERR_NOT_FOUND, "No live room"));
    }
}
