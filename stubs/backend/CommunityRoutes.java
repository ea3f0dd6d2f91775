package backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static backend.BackendServer.ERR_BAD_REQUEST;
import static backend.BackendServer.ERR_NOT_FOUND;
import static backend.BackendServer.fail;
import static backend.BackendServer.now;
import static backend.BackendServer.ok;
import static backend.BackendServer.page;
import static backend.BackendServer.prefix;
import static backend.BackendServer.route;
import static backend.Json.obj;

/**
 * The community hosts of the replacement (jp.forum.&lt;domain&gt;/api/..., station.&lt;domain&gt;,
 * the zhanqi live host): forum channels and their posts (paged, sorted by newest, hottest or
 * latest reply), the tags a post is filed under (a tag is the channel of the same id), sending a
 * post (signed in only; it shows at once in the channels of its tags), image uploads kept and
 * served back, forum videos of the four kinds (titles of the catalog), game-live channels and
 * their rooms, a live room by id, and the Korean live page with its full list. Posts sent are kept
 * with the store of the running server. Registered after the other route classes, so these
 * answers replace the empty community lists of OtherRoutes.
 */
public final class CommunityRoutes {

    private CommunityRoutes() {
    }

    static final int POSTS_PAGE = 10;
    static final int LIST_PAGE = 18;

    static final class Post {
        int id;
        int channelId;
        String title;
        String content;
        String nickname;
        String icon;
        int level;
        boolean vip;
        boolean redStar;
        int likes;
        int comments;
        long createdAt;
        long repliedAt;
        List<String> images = new ArrayList<>();
    }

    static final class Room {
        int id;
        int gameId;
        int uid;
        String nickname;
        String title;
        int status;
        String videoId;
    }

    /** The forum channels; each is also a tag a post can be filed under. */
    static final Object[][] CHANNELS = {{1, "Comics"}, {2, "Videos"}, {3, "Chat"}};
    /** Game-live channels: game id, name. */
    static final Object[][] GAMES = {{11, "Star Arena"}, {12, "Pixel Racers"}, {13, "Tower Siege"}};

    /** The data of one running server: made again when the server starts with a new store. */
    private static final class Data {
        final Store store;
        final List<Post> posts = new ArrayList<>();
        final Map<Integer, byte[]> images = new LinkedHashMap<>();
        final List<Room> rooms = new ArrayList<>();
        int nextPostId = 1;

        Data(Store store) {
            this.store = store;
            String[][] seed = {
                    {"1", "Moon Harbor chapter 12 theories", "Who opened the door under the harbor?", "Aki fan", "3100", "24"},
                    {"1", "Paper Knights is back", "The new arc starts this week.", "Origami", "1200", "8"},
                    {"2", "Harbor Lights opening song", "Does anyone know the singer?", "Kite lover", "860", "12"},
                    {"2", "Sky Courier finale", "Best ending of the season.", "Pilot", "2300", "31"},
                    {"3", "Hello from the night train", "Say hi to other readers here.", "Nora", "150", "40"},
            };
            long base = Catalog.BASE_TIME;
            for (int i = 0; i < seed.length; i++) {
                Post p = new Post();
                p.id = nextPostId++;
                p.channelId = Integer.parseInt(seed[i][0]);
                p.title = seed[i][1];
                p.content = seed[i][2];
                p.nickname = seed[i][3];
                p.icon = Catalog.IMG + "/images/avatar/fan-" + p.id + ".png";
                p.level = 1 + i;
                p.vip = i % 2 == 0;
                p.redStar = i == 0;
                p.likes = Integer.parseInt(seed[i][4]);
                p.comments = Integer.parseInt(seed[i][5]);
                p.createdAt = base + i * 3600L;
                p.repliedAt = base + (seed.length - i) * 7200L;
                if (i < 2) {
                    for (int k = 1; k <= 4; k++) {
                        p.images.add(Catalog.IMG + "/images/page/forum-" + p.id + "/" + k + ".png");
                    }
                }
                posts.add(p);
            }
            int roomId = 9001;
            for (Object[] game : GAMES) {
                for (int k = 0; k < 3; k++) {
                    Room r = new Room();
                    r.id = roomId++;
                    r.gameId = (Integer) game[0];
                    r.uid = 700 + r.id % 100;
                    r.nickname = "Streamer " + r.id;
                    r.title = game[1] + " room " + (k + 1);
                    r.status = k == 2 ? 0 : 1;
                    r.videoId = "stream-" + r.id;
                    rooms.add(r);
                }
            }
        }
    }

    private static Data data;

    private static synchronized Data data() {
        Store store = BackendServer.store();
        if (data == null || data.store != store) {
            data = new Data(store);
        }
        return data;
    }

    /** Registers the routes; a second call changes nothing. */
    public static void register() {
        registerForum();
        registerStation();
        registerKorea();
    }

    static String date(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    private static String channelName(int id) {
        for (Object[] c : CHANNELS) {
            if ((Integer) c[0] == id) {
                return (String) c[1];
            }
        }
        return null;
    }

    private static Map<String, Object> postJson(Post p) {
        List<Object> images = new ArrayList<>();
        for (String url : p.images) {
            images.add(obj("url", url));
        }
        return obj("id", p.id, "nickname", p.nickname, "level", "Lv." + p.level, "title", p.title,
                "date", date(p.createdAt), "likeN", p.likes, "commentN", p.comments, "icon", p.icon,
                "is_vip", p.vip, "intro", p.content, "attribute_image", "",
                "click_url", Catalog.WEB + "/forum/post/" + p.id, "is_red_star_show", p.redStar,
                "images", images,
                "specials", Arrays.asList(obj("name", channelName(p.channelId),
                        "click_url", "truecolor-kankan://moreposts/" + p.channelId)));
    }

    // ---- forum: channels, tags, posts, sending, images, videos ----
    private static void registerForum() {
        route("/api/forum/getchannels", req -> {
            List<Object> out = new ArrayList<>();
            for (Object[] c : CHANNELS) {
                out.add(obj("id", c[0], "name", c[1]));
            }
            return ok(out);
        });
        route("/api/forum/tags", req -> {
            List<Object> out = new ArrayList<>();
            for (Object[] c : CHANNELS) {
                out.add(obj("id", c[0], "name", c[1]));
            }
            return ok(out);
        });
        route("/api/forum/SpecialPosts", req -> {
            int channel = req.intParam("id", -1);
            String sort = req.param("sort_type", "new");
            List<Post> list = new ArrayList<>();
            Data d = data();
            synchronized (d) {
                for (Post p : d.posts) {
                    if (p.channelId == channel) {
                        list.add(p);
                    }
                }
            }
            Comparator<Post> order;
            if ("hot".equals(sort)) {
                order = (a, b) -> Integer.compare(b.likes, a.likes);
            } else if ("reply".equals(sort)) {
                order = (a, b) -> Long.compare(Math.max(b.repliedAt, b.createdAt), Math.max(a.repliedAt, a.createdAt));
            } else {
                order = (a, b) -> Long.compare(b.createdAt, a.createdAt);
            }
            list.sort(order.thenComparing((a, b) -> Integer.compare(b.id, a.id)));
            List<Object> out = new ArrayList<>();
            for (Post p : page(list, req.intParam("page", 1), POSTS_PAGE)) {
                out.add(postJson(p));
            }
            return ok(out);
        });
        route("/api/forum/sendPost", req -> {
            if (req.user == null) {
                return BackendServer.needLogin();
            }
            String title = req.param("title", "").trim();
            String content = req.param("content", "").trim();
            if (title.isEmpty() || content.isEmpty()) {
                return fail(ERR_BAD_REQUEST, "Title and content are required");
            }
            List<Integer> channels = new ArrayList<>();
            for (String id : req.param("tag_id", "").split(",")) {
                int c = Json.toInt(id.trim(), -1);
                if (channelName(c) != null && !channels.contains(c)) {
                    channels.add(c);
                }
            }
            if (channels.isEmpty()) {
                channels.add((Integer) CHANNELS[0][0]);
            }
            List<String> images = new ArrayList<>();
            for (String url : req.param("imageUrl", "").split(",")) {
                if (!url.trim().isEmpty()) {
                    images.add(url.trim());
                }
            }
            if (images.size() > 9) {
                return fail(ERR_BAD_REQUEST, "At most 9 images");
            }
            Data d = data();
            synchronized (d) {
                for (int channel : channels) {
                    Post p = new Post();
                    p.id = d.nextPostId++;
                    p.channelId = channel;
                    p.title = title;
                    p.content = content;
                    p.nickname = req.user.nickname != null ? req.user.nickname : req.user.account;
                    p.icon = req.user.imageUrl;
                    p.level = 1;
                    p.createdAt = now();
                    p.images.addAll(images);
                    d.posts.add(p);
                }
            }
            // The app opens "data" as a link: the channel the post went to.
            return BackendServer.Resp.json(obj("status", "success", "error_code", 0, "message", "Posted",
                    "timestamp", now(), "data", "truecolor-kankan://moreposts/" + channels.get(0)));
        });
        route("/api/forum/uploadImg", req -> {
            byte[] image = multipartFile(req, "image");
            if (image == null || image.length == 0) {
                return fail(ERR_BAD_REQUEST, "No image");
            }
            Data d = data();
            int id;
            synchronized (d) {
                id = d.images.size() + 1;
                d.images.put(id, image);
            }
            return ok(Catalog.IMG + "/images/forum-upload/" + id + ".jpg");
        });
        prefix("/images/forum-upload/", req -> {
            int id = Json.toInt(req.path.replaceAll(".*/", "").replaceAll("\\D", ""), -1);
            byte[] image;
            Data d = data();
            synchronized (d) {
                image = d.images.get(id);
            }
            return image == null ? BackendServer.Resp.notFound(req.path) : BackendServer.Resp.bytes("image/jpeg", image);
        });
        route("/api/forum/ForumVideos", req -> {
            // 1 anime, 2 Korean TV, 3 variety, 4 games: the catalog's videos, a kind each
            int type = req.intParam("type", 1);
            List<Catalog.Title> videos = Catalog.ofType(Catalog.VIDEO);
            List<Object> all = new ArrayList<>();
            for (int i = 0; i < videos.size(); i++) {
                Catalog.Title t = videos.get(i);
                all.add(obj("id", t.id, "image", t.cover(), "title", t.title + (type > 1 ? " (" + type + ")" : ""),
                        "avg_score", 7.5 + (t.id % 5) * 0.3, "is_following", i % 2 == 1,
                        "episodes_count", t.episodes.size()));
            }
            return ok(page(all, req.intParam("page", 1), LIST_PAGE));
        });
    }

    /** The bytes of the named file part of a multipart body, or null. */
    static byte[] multipartFile(BackendServer.Req req, String name) {
        String type = req.headers.getOrDefault("content-type", "");
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = type.substring(at + 9).replace("\"", "").trim();
        byte[] body = req.rawBody;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = 0;
        while ((start = text.indexOf(delimiter, start)) >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (headersEnd < 0) {
                return null;
            }
            String headers = text.substring(start, headersEnd);
            int next = text.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            if (headers.contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            start = next + 2;
        }
        return null;
    }

    // ---- station: game-live channels, their rooms, one room by id ----
    private static void registerStation() {
        route("/api/station/channelsList", req -> {
            List<Object> all = new ArrayList<>();
            for (Object[] g : GAMES) {
                all.add(obj("gameId", g[0], "name", g[1], "imageUrl", Catalog.IMG + "/images/cover/game-" + g[0] + ".png"));
            }
            return ok(page(all, req.intParam("page", 1), req.intParam("limit", LIST_PAGE)));
        });
        route("/api/station/roomsList", req -> {
            int game = req.intParam("game_id", -1);
            List<Object> all = new ArrayList<>();
            Data d = data();
            for (Room r : d.rooms) {
                if (r.gameId == game) {
                    all.add(roomJson(r));
                }
            }
            List<Object> rooms = page(all, req.intParam("page", 1), req.intParam("limit", LIST_PAGE));
            return BackendServer.Resp.json(obj("code", 0, "message", "", "data", obj("rooms", rooms)));
        });
        prefix("/api/static/live.roomid/", req -> {
            int id = Json.toInt(req.path.replaceAll(".*/", "").replace(".json", ""), -1);
            for (Room r : data().rooms) {
                if (r.id == id) {
                    return BackendServer.Resp.json(obj("code", 0, "message", "", "data", obj("id", r.id,
                            "room_id", r.videoId, "title", r.title, "uid", r.uid, "nickname", r.nickname)));
                }
            }
            return fail(ERR_NOT_FOUND, "No live room");
        });
    }

    private static Map<String, Object> roomJson(Room r) {
        return obj("id", r.id, "uid", r.uid, "nickname", r.nickname, "title", r.title, "gameId", String.valueOf(r.gameId),
                "spic", Catalog.IMG + "/images/cover/room-" + r.id + ".png",
                "bpic", Catalog.IMG + "/images/banner/room-" + r.id + ".png",
                "status", r.status, "videoId", r.videoId, "online", String.valueOf(100 + r.id % 900));
    }

    // ---- Korean live: the page (trailers and lives) and the full list ----
    private static void registerKorea() {
        route("/api/koreaVideos", req -> {
            List<Object> advances = new ArrayList<>();
            List<Object> lives = new ArrayList<>();
            List<Catalog.Title> videos = Catalog.ofType(Catalog.VIDEO);
            for (int i = 0; i < 4; i++) {
                advances.add(obj("imageUrl", Catalog.IMG + "/images/banner/korea-advance-" + i + ".png",
                        "iconUrl", "", "title", "Coming show " + (i + 1), "content", "Starts soon",
                        "date", date(Catalog.BASE_TIME + (i + 1) * 86400L)));
            }
            for (Catalog.Title t : videos) {
                lives.add(obj("id", t.id, "imageUrl", t.cover(), "iconUrl", "", "title", t.title, "content", t.description));
            }
            return ok(obj("advances", advances, "lives", lives));
        });
        route("/api/koreaVideos/list", req -> {
            List<Object> all = new ArrayList<>();
            for (Catalog.Title t : Catalog.ofType(Catalog.VIDEO)) {
                all.add(obj("id", t.id, "imageUrl", t.cover(), "title", t.title, "description", t.description));
            }
            return ok(page(all, req.intParam("page", 1), LIST_PAGE));
        });
    }
}
