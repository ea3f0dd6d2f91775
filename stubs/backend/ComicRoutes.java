package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.BackendServer.ERR_BAD_REQUEST;
import static backend.BackendServer.ERR_COINS;
import static backend.BackendServer.ERR_LOCKED;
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
 * The comic API of the replacement backend: the paths HttpApi calls (host api.comic.example),
 * answering in the JSON of the app's model classes.
 */
final class ComicRoutes {
    private ComicRoutes() {
    }

    static final int PAGE_SIZE = 10;

    private static Store store() {
        return BackendServer.store();
    }

    // ---- JSON of the data set ----

    static Map<String, Object> episodeJson(Catalog.Episode e, Store.User u) {
        boolean unlocked = store().isUnlocked(u, e);
        Map<String, Object> fee = obj(
                "fee_type", 1, // pay per episode; a fee of 0 reads free (EpisodeCache.isReadable)
                "fee", e.fee,
                "unlock_day", 0,
                "status", unlocked,
                "fee_vip_type", 0);
        Integer likes = store().episodeLikes.get(e.id);
        return obj(
                "id", e.id,
                "index", e.index - 1, // 0-based: EpisodeCache adds 1 when it stores an episode
                "title", e.title,
                "like_count", 10 * e.index + (likes == null ? 0 : likes),
                "watch_count", 1000 - 50 * e.index,
                "img_url", Catalog.IMG + "/images/episode/" + e.id + ".png",
                "created_at", e.createdAt,
                "size", Media.episodeBytes(e),
                "like_status", u != null && u.likedEpisodes.contains(e.id),
                "fee_info", fee,
                "word", e.isPaid() && !unlocked ? e.fee + " coins" : "",
                "is_18_prohibition", 0);
    }

    static Map<String, Object> detailJson(Catalog.Title t, Store.User u) {
        List<Object> episodes = new ArrayList<>();
        for (Catalog.Episode e : t.episodes) {
            episodes.add(episodeJson(e, u));
        }
        boolean liked = u != null && u.likedTitles.contains(t.id);
        return obj(
                "id", t.id,
                "title", t.title,
                "subtitle", t.tagNames(),
                "type", t.type,
                "author", t.author,
                "tag_name", t.tagNames(),
                "like_count", t.likeCount + (liked ? 1 : 0),
                "collect_count", t.likeCount / 2,
                "watch_count", t.watchCount,
                "img_url", t.cover(),
                "horizontal_image_path", t.banner(),
                "description", t.description,
                "update_time", t.updateTime,
                "status", t.status,
                "cartoon_status", t.status,
                "reward_rice", rewardTotal(t.id),
                "episodes_count", t.episodes.size(),
                "video_id", t.type == Catalog.VIDEO ? t.id : 0,
                "share_url", Catalog.WEB + "/share/" + t.id,
                "show_type", 0,
                "link_image_url", "",
                "link_url", "",
                "support_hd", t.type == Catalog.VIDEO,
                "free_prompt", t.allFree ? "All episodes free" : "Episodes " + Catalog.FIRST_PAID_INDEX + "+ cost " + Catalog.EPISODE_FEE + " coins",
                "reward_prompt", "Support the author",
                "is_coupon", t.allFree ? 0 : 1,
                "other_tag", "",
                "is_like", liked,
                "episodes", episodes);
    }

    /** A short card used by recommendation, category, rank and search lists. */
    static Map<String, Object> card(Catalog.Title t) {
        return obj(
                "id", t.id,
                "type", t.type,
                "title", t.title,
                "sub_title", t.tagNames(),
                "author", t.author,
                "description", t.description,
                "img_url", t.cover(),
                "image_url", t.cover(),
                "action_url", t.actionUrl(),
                "watch_count", t.watchCount,
                "tag_name", t.tagNames(),
                "tags", t.tagNames(),
                "show_str", t.episodes.size() + " " + (t.status == 2 ? "episodes, finished" : "episodes"),
                "superscript_image", "",
                "subscript", obj("color", t.status == 2 ? "#888888" : "#ff6600", "words", t.status == 2 ? "Finished" : "Ongoing"));
    }

    static int rewardTotal(int titleId) {
        int sum = 0;
        synchronized (store()) {
            for (Store.Reward r : store().rewards) {
                if (r.titleId == titleId) {
                    sum += r.rice;
                }
            }
        }
        return sum;
    }

    private static Catalog.Title titleParam(BackendServer.Req req, String name) {
        return Catalog.title(req.intParam(name, -1));
    }

    private static Catalog.Episode episodeParam(BackendServer.Req req) {
        return Catalog.episode(req.intParam("episode_id", -1));
    }

    private static List<Object> cards(List<Catalog.Title> titles) {
        List<Object> out = new ArrayList<>();
        for (Catalog.Title t : titles) {
            out.add(card(t));
        }
        return out;
    }

    static void register() {
        // ---- detail and content ----
        route("/api/cartoons/detail", req -> {
            Catalog.Title t = titleParam(req, "id");
            return t == null ? fail(ERR_NOT_FOUND, "No such title") : ok(detailJson(t, req.user));
        });
        route("/api/cartoons/episodes", req -> {
            Catalog.Title t = titleParam(req, "cartoon_id");
            if (t == null) {
                return fail(ERR_NOT_FOUND, "No such title");
            }
            int start = req.intParam("start_index", 1);
            int count = req.intParam("count", t.episodes.size());
            List<Object> out = new ArrayList<>();
            for (Catalog.Episode e : t.episodes) {
                if (e.index >= start && e.index < start + count) {
                    out.add(episodeJson(e, req.user));
                }
            }
            return ok(out);
        });
        route("/api/episodes/pictures", req -> {
            Catalog.Episode e = episodeParam(req);
            if (e == null || Catalog.title(e.titleId).type != Catalog.COMIC) {
                return fail(ERR_NOT_FOUND, "No such episode");
            }
            // served locked or not: the reader draws a locked episode's pages behind its purchase
            // panel and asks for none again once the episode is unlocked
            List<Object> pictures = new ArrayList<>();
            for (int i = 1; i <= e.pictures; i++) {
                String page = "/images/page/" + e.id + "/" + i + ".png";
                pictures.add(obj("image_url", Catalog.IMG + page,
                        "width", 360, "height", 500, "size", Media.png(360, 500, page).length));
            }
            return ok(pictures, "backup_image_hosts", Collections.emptyList());
        });
        route("/api/episodes/customContent", req -> {
            Catalog.Episode e = episodeParam(req);
            if (e == null) {
                return fail(ERR_NOT_FOUND, "No such episode");
            }
            return ok(obj("insert_position", e.pictures, "image_path", Catalog.IMG + "/images/banner/" + e.titleId + ".png",
                    "link_url", Catalog.title(e.titleId).actionUrl(), "width", 375, "height", 180));
        });
        route("/api/books/chapter", req -> {
            Catalog.Episode e = episodeParam(req);
            if (e == null || Catalog.title(e.titleId).type != Catalog.NOVEL) {
                return fail(ERR_NOT_FOUND, "No such chapter");
            }
            if (!store().isUnlocked(req.user, e)) {
                return locked(e);
            }
            return ok(Catalog.MEDIA + "/books/" + e.id + ".txt", "simplified_file_url", Catalog.MEDIA + "/books/" + e.id + ".s.txt");
        });
        route("/api/audios/content", req -> {
            Catalog.Episode e = episodeParam(req);
            if (e == null || Catalog.title(e.titleId).type != Catalog.AUDIO) {
                return fail(ERR_NOT_FOUND, "No such part");
            }
            if (!store().isUnlocked(req.user, e)) {
                return locked(e);
            }
            return ok(Catalog.MEDIA + "/media/audio/" + e.id + ".wav");
        });
        route("/api/videos/info", req -> {
            Catalog.Title t = titleParam(req, "video_id");
            if (t == null || t.type != Catalog.VIDEO) {
                return fail(ERR_NOT_FOUND, "No such video");
            }
            List<Object> episodes = new ArrayList<>();
            for (Catalog.Episode e : t.episodes) {
                episodes.add(obj("id", e.id, "title", e.title, "image", Catalog.IMG + "/images/episode/" + e.id + ".png",
                        "description", t.title + " " + e.title, "weight", e.index));
            }
            return ok(obj("id", t.id, "title", t.title, "image", t.cover(),
                    "play_addresses", Collections.singletonList(obj("type", "direct", "name", "Main line",
                            "url", Catalog.MEDIA + "/media/video/" + t.episodes.get(0).id + ".wav")),
                    "episodes_count", t.episodes.size(), "episodes", episodes, "lost_episodes", new int[0]));
        });
        route("/api/videos/site", req -> {
            Catalog.Title t = titleParam(req, "video_id");
            int index = req.intParam("episode_index", 0);
            if (t == null || t.type != Catalog.VIDEO || index < 0 || index >= t.episodes.size()) {
                // refused as an HTTP error: the app keeps no answer, so its "Try again" asks again
                BackendServer.Resp refused = fail(ERR_NOT_FOUND, "No such video episode");
                refused.status = 404;
                return refused;
            }
            Catalog.Episode e = t.episodes.get(index);
            // a locked episode gets its sites too: the player asks for them while its purchase
            // check runs, and holds the episode paused behind the purchase panel until it is bought
            // the script is the play URL itself, for the stand-in of the native script library
            String url = Catalog.MEDIA + "/media/video/" + e.id + ".wav";
            return ok(Collections.singletonList(obj("logo", Catalog.IMG + "/images/icon/site.png",
                    "script", url, "web_address", url, "type", "direct")));
        });

        // ---- recommendations ----
        route("/api/cartoons/alsoLikes", req -> {
            Catalog.Title t = titleParam(req, "cartoon_id");
            List<Object> out = new ArrayList<>();
            for (Catalog.Title other : Catalog.ranked(1, t == null ? 0 : t.type)) {
                if (t == null || other.id != t.id) {
                    out.add(obj("id", other.id, "image_url", other.cover(), "title", other.title,
                            "superscript_image", "", "type", other.type));
                }
            }
            return ok(out);
        });
        route("/api/cartoons/recommend", req -> {
            Catalog.Title t = titleParam(req, "cartoon_id");
            List<Catalog.Title> others = new ArrayList<>();
            for (Catalog.Title other : Catalog.ranked(3, 0)) {
                if (t == null || other.id != t.id) {
                    others.add(other);
                }
            }
            return ok(cards(others.subList(0, Math.min(4, others.size()))));
        });
        route("/api/cartoons/forum", req -> {
            Catalog.Title t = titleParam(req, "cartoon_id");
            if (t == null) {
                return fail(ERR_NOT_FOUND, "No such title");
            }
            return ok(obj("title", "Talk about " + t.title, "created_at", Catalog.BASE_TIME + 5000,
                    "user_image_url", Catalog.IMG + "/images/avatar/1001.png", "nickname", "Harbor Reader",
                    "intro", "What did you think of the latest chapter?",
                    "more_url", Catalog.WEB + "/forum/" + t.id, "url", Catalog.WEB + "/forum/" + t.id + "/1",
                    "images", Collections.singletonList(t.cover())));
        });
        route("/api/bookcase/recommend", req -> {
            List<Object> out = new ArrayList<>();
            for (Catalog.Title t : Catalog.ranked(1, 0)) {
                out.add(obj("id", t.id, "type", t.type, "title", t.title, "img_url", t.cover(), "action_url", t.actionUrl()));
            }
            return ok(out.subList(0, Math.min(6, out.size())));
        });
        // new to the app: an install that has not signed in (HomeActivity asks once; a login ends it)
        route("/api/users/newUser", req -> ok(obj("checkStatus", req.user == null)));

        // ---- categories, ranks, home ----
        route("/api/categories/list", req -> {
            int typeId = req.intParam("type_id", 0);
            String filter = req.param("filter_ids", "");
            List<Catalog.Title> titles = new ArrayList<>();
            Set<Integer> tags = new HashSet<>();
            for (String id : filter.split(",")) {
                int tag = Json.toInt(id, -1);
                if (tag > 0) {
                    tags.add(tag);
                }
            }
            // type_id is the tag the list shows (CategoryFragment and truecolor.manga://categoryTag send the tag id);
            // filter ids 101/102 pick ongoing/finished, the others are tags
            List<Catalog.Title> tagged = Catalog.withTag(typeId, 0);
            Set<Integer> statuses = new HashSet<>();
            for (int status = 1; status <= 2; status++) {
                if (tags.remove(100 + status)) {
                    statuses.add(status);
                }
            }
            for (Catalog.Title t : Catalog.ranked("new".equals(req.param("order")) ? 2 : 1, 0)) {
                boolean match = tags.isEmpty();
                for (int tag : t.tags) {
                    match |= tags.contains(tag);
                }
                if (match && (tagged.isEmpty() || tagged.contains(t)) && (statuses.isEmpty() || statuses.contains(t.status))) {
                    titles.add(t);
                }
            }
            return ok(cards(page(titles, req.intParam("page", 1), PAGE_SIZE)));
        });
        route("/api/categories/orders", req -> ok(java.util.Arrays.asList(
                obj("id", "hot", "name", "Popular"), obj("id", "new", "name", "Newest"))));
        route("/api/ranks/cartoons", req -> {
            int rankType = req.intParam("rank_type", 1);
            List<Catalog.Title> ranked = Catalog.ranked(rankType, req.intParam("type", 0));
            List<Object> out = new ArrayList<>();
            int page = req.intParam("page", 1);
            int place = (Math.max(1, page) - 1) * PAGE_SIZE;
            for (Catalog.Title t : page(ranked, page, PAGE_SIZE)) {
                place++;
                Map<String, Object> item = card(t);
                item.put("item_right_show", obj("type", "text", "text", "No." + place, "image_url", ""));
                out.add(item);
            }
            return ok(out);
        });
        route("/api/home/categories", req -> {
            List<Object> out = new ArrayList<>();
            int seq = 0;
            for (Object[] c : Catalog.HOME_CATEGORIES) {
                out.add(obj("id", c[0], "name", c[1], "type", c[2], "extra_data", obj("s", ++seq, "t", c[2])));
            }
            return ok(out);
        });

        // ---- comments ----
        route("/api/comments/list", req -> {
            Catalog.Title t = titleParam(req, "cartoon_id");
            if (t == null) {
                return fail(ERR_NOT_FOUND, "No such title");
            }
            List<Store.Comment> all = store().commentsOn(1, t.id, false);
            List<Object> out = new ArrayList<>();
            for (Store.Comment c : page(all, req.intParam("page", 1), PAGE_SIZE)) {
                out.add(commentJson(c, req.user));
            }
            return ok(out, "total", all.size());
        });
        route("/api/episodes/comments", req -> {
            Catalog.Episode e = episodeParam(req);
            if (e == null) {
                return fail(ERR_NOT_FOUND, "No such episode");
            }
            List<Store.Comment> all = store().commentsOn(2, e.id, "hot".equals(req.param("order")));
            int count = req.intParam("count", PAGE_SIZE);
            List<Object> out = new ArrayList<>();
            for (Store.Comment c : page(all, req.intParam("page", 1), count)) {
                out.add(commentJson(c, req.user));
            }
            return ok(out, "total", all.size());
        });
        route("/api/comments/detail", req -> {
            Store.Comment c = store().comments.get(req.intParam("comment_id", -1));
            if (c == null || c.deleted) {
                return fail(ERR_NOT_FOUND, "The comment was deleted");
            }
            int page = req.intParam("page", 1);
            List<Object> out = new ArrayList<>();
            List<Store.Reply> replies = store().liveReplies(c);
            if (page <= 1) {
                out.add(commentDetailItem(c, replies, req.user));
            }
            for (Store.Reply r : page(replies, page, PAGE_SIZE)) {
                out.add(replyDetailItem(r, req.user));
            }
            return ok(out);
        });
        route("/api/comments/post", req -> {
            if (req.user == null) {
                return needLogin();
            }
            String content = req.param("content", "").trim();
            Catalog.Title t = titleParam(req, "cartoon_id");
            if (t == null || content.isEmpty()) {
                return fail(ERR_BAD_REQUEST, content.isEmpty() ? "Write something first" : "No such title");
            }
            Catalog.Episode e = episodeParam(req);
            Store.Comment c = e != null
                    ? store().addComment(req.user, 2, e.id, t.id, content, now())
                    : store().addComment(req.user, 1, t.id, t.id, content, now());
            return ok(String.valueOf(c.id), "comment", commentJson(c, req.user));
        });
        route("/api/comments/reply", req -> {
            if (req.user == null) {
                return needLogin();
            }
            String content = req.param("content", "").trim();
            Store.Comment c = store().comments.get(req.intParam("comment_id", -1));
            if (c == null || c.deleted || content.isEmpty()) {
                return fail(ERR_BAD_REQUEST, content.isEmpty() ? "Write something first" : "The comment was deleted");
            }
            Store.User to = store().users.get(req.intParam("reply_user_id", c.userId));
            Store.Reply r = store().addReply(req.user, c, content, to != null ? to.nickname : c.nickname, now());
            return ok(String.valueOf(r.id));
        });
        route("/api/comments/like", req -> {
            if (req.user == null) {
                return needLogin();
            }
            Set<Integer> likes = likesOf(req.intParam("type", 1), req.intParam("id", -1));
            if (likes == null) {
                return fail(ERR_NOT_FOUND, "The comment was deleted");
            }
            synchronized (store()) {
                likes.add(req.user.id);
            }
            return done("Liked");
        });
        route("/api/comments/delete", req -> {
            if (req.user == null) {
                return needLogin();
            }
            int type = req.intParam("type", 1);
            int id = req.intParam("id", -1);
            synchronized (store()) {
                if (type == 2) {
                    Store.Reply r = store().replies.get(id);
                    if (r == null || r.userId != req.user.id) {
                        return fail(ERR_BAD_REQUEST, "Only your own replies can be deleted");
                    }
                    r.deleted = true;
                } else {
                    Store.Comment c = store().comments.get(id);
                    if (c == null || c.userId != req.user.id) {
                        return fail(ERR_BAD_REQUEST, "Only your own comments can be deleted");
                    }
                    c.deleted = true;
                }
            }
            return done("Deleted");
        });
        route("/api/comments/firstCommentRice", req -> {
            if (req.user == null) {
                return needLogin();
            }
            synchronized (store()) {
                boolean commented = false;
                for (Store.Comment c : store().comments.values()) {
                    commented |= c.userId == req.user.id;
                }
                if (!commented || req.user.firstCommentRewarded) {
                    return fail(ERR_BAD_REQUEST, commented ? "Already rewarded" : "Post a comment first");
                }
                req.user.firstCommentRewarded = true;
                req.user.balance += 5;
            }
            return done("5 coins for your first comment");
        });

        // ---- likes and sharing ----
        route("/api/episodes/like", req -> {
            if (req.user == null) {
                return needLogin();
            }
            Catalog.Episode e = episodeParam(req);
            if (e == null) {
                return fail(ERR_NOT_FOUND, "No such episode");
            }
            synchronized (store()) {
                if (!req.user.likedEpisodes.add(e.id)) {
                    return fail(ERR_BAD_REQUEST, "Already liked");
                }
                store().episodeLikes.merge(e.id, 1, Integer::sum);
            }
            return done("Liked");
        });
        route("/api/cartoons/like", req -> {
            if (req.user == null) {
                return needLogin();
            }
            Catalog.Title t = titleParam(req, "cartoon_id");
            if (t == null) {
                return fail(ERR_NOT_FOUND, "No such title");
            }
            synchronized (store()) {
                if (!req.user.likedTitles.add(t.id)) {
                    return fail(ERR_BAD_REQUEST, "Already liked");
                }
            }
            return done("Liked");
        });
        route("/api/cartoons/share", req -> titleParam(req, "cartoon_id") == null
                ? fail(ERR_NOT_FOUND, "No such title") : done("Shared"));

        // ---- buying ----
        route("/api/cartoons/buy", ComicRoutes::buy);
        route("/api/episodes/buyInfo", req -> {
            Catalog.Episode e = episodeParam(req);
            if (e == null) {
                return fail(ERR_NOT_FOUND, "No such episode");
            }
            Catalog.Title t = Catalog.title(e.titleId);
            List<Integer> rest = new ArrayList<>();
            int restFee = 0;
            for (Catalog.Episode other : t.episodes) {
                if (other.index >= e.index && !store().isUnlocked(req.user, other)) {
                    rest.add(other.id);
                    restFee += other.fee;
                }
            }
            int[] ids = new int[rest.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = rest.get(i);
            }
            List<Object> packs = new ArrayList<>();
            if (ids.length > 1) {
                packs.add(obj("title_info", "All " + ids.length + " locked episodes", "fee", restFee * 9 / 10,
                        "original_fee", restFee, "episode_ids", ids));
            }
            return ok(obj("unlock_fee", e.fee, "ad_unlock", 1, "full_price", fullPrice(t), "fee_type", 1,
                    "subscription", obj("fee", e.fee, "original_fee", e.fee),
                    "new_subscription", obj("fee", e.fee, "original_fee", e.fee, "vip_type", 0),
                    "pack_buy_items", packs,
                    "new_unlock", obj("fee", e.fee, "vip_type", 0),
                    "new_total_buy", obj("fee", fullPrice(t), "vip_type", 0)));
        });
        route("/api/readCoupons/use", req -> {
            if (req.user == null) {
                return needLogin();
            }
            Catalog.Episode e = episodeParam(req);
            if (e == null) {
                return fail(ERR_NOT_FOUND, "No such episode");
            }
            synchronized (store()) {
                int status = store().isUnlocked(req.user, e) ? 1 : 0;
                String message = status == 1 ? "Already unlocked" : "No read coupons left";
                if (status == 0 && req.user.readCoupons > 0) {
                    req.user.readCoupons--;
                    req.user.purchased.add(e.id);
                    status = 1;
                    message = "Unlocked with a read coupon";
                }
                Map<String, Object> answer = obj("status", "success", "error_code", 0, "message", message, "timestamp", now(),
                        "unlock_status", status, "read_coupon_count", req.user.readCoupons, "last_expire_time", 0);
                return BackendServer.Resp.json(answer);
            }
        });
        route("/api/readCoupons", req -> {
            List<Object> coupons = new ArrayList<>();
            if (req.user != null && req.user.readCoupons > 0) {
                coupons.add(obj("expire_at", now() + 7 * 86400, "remaining_count", req.user.readCoupons));
            }
            return ok(coupons);
        });
        route("/api/cartoons/subscribeStatus", req -> {
            Catalog.Title t = titleParam(req, "cartoon_id");
            boolean auto = req.user != null && t != null && req.user.autoBuy.contains(t.id);
            // 1 on, -1 off (the switch shows), 0 signed out (the switch hides)
            return ok(obj("auto_subscription_status", req.user == null ? 0 : auto ? 1 : -1));
        });
        route("/api/cartoons/autoBuy", req -> {
            if (req.user == null) {
                return needLogin();
            }
            Catalog.Title t = titleParam(req, "cartoon_id");
            if (t == null) {
                return fail(ERR_NOT_FOUND, "No such title");
            }
            synchronized (store()) {
                if (req.intParam("status", 1) > 0) {
                    req.user.autoBuy.add(t.id);
                } else {
                    req.user.autoBuy.remove(t.id);
                }
            }
            return done(req.intParam("status", 1) > 0 ? "Auto-buy on" : "Auto-buy off");
        });
        route("/api/episodes/subscribe", req -> {
            // Auto-buy of the next episode: bought only when auto-buy is on and the coins suffice.
            if (req.user == null) {
                return needLogin();
            }
            Catalog.Episode e = episodeParam(req);
            if (e == null) {
                return fail(ERR_NOT_FOUND, "No such episode");
            }
            synchronized (store()) {
                if (!req.user.autoBuy.contains(e.titleId)) {
                    return fail(ERR_BAD_REQUEST, "Auto-buy is off");
                }
                return charge(req.user, Collections.singletonList(e));
            }
        });
        route("/api/cartoons/downloadPayInfo", req -> {
            Catalog.Title t = titleParam(req, "cartoon_id");
            if (t == null) {
                return fail(ERR_NOT_FOUND, "No such title");
            }
            return ok(obj("batch_results", java.util.Arrays.asList(obj("episodes_count", 3, "discount", 5),
                    obj("episodes_count", 10, "discount", 10)), "vip_discount", 0, "full_price", fullPrice(t),
                    "only_for_full_price", 0));
        });
        route("/api/rewards/post", req -> {
            if (req.user == null) {
                return needLogin();
            }
            Catalog.Title t = titleParam(req, "cartoon_id");
            int amount = req.intParam("amount", 0);
            if (t == null || amount <= 0) {
                return fail(ERR_BAD_REQUEST, "Choose an amount");
            }
            synchronized (store()) {
                if (req.user.balance < amount) {
                    return fail(ERR_COINS, "Not enough coins");
                }
                req.user.balance -= amount;
                Store.Reward r = new Store.Reward();
                r.titleId = t.id;
                r.userId = req.user.id;
                r.nickname = req.user.nickname;
                r.rice = amount;
                r.createdAt = now();
                store().rewards.add(r);
            }
            return done("Thanks for your support");
        });
        route("/api/rewards/list", req -> {
            Catalog.Title t = titleParam(req, "cartoon_id");
            if (t == null) {
                return fail(ERR_NOT_FOUND, "No such title");
            }
            // type 1 ranks this month's rewards (UTC), type 2 all of them
            long since = req.intParam("type", 2) != 1 ? 0
                    : java.time.LocalDate.now(java.time.ZoneOffset.UTC).withDayOfMonth(1).atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond();
            Map<Integer, Object[]> byUser = new LinkedHashMap<>();
            int mine = 0;
            synchronized (store()) {
                for (Store.Reward r : store().rewards) {
                    if (r.titleId == t.id && r.createdAt >= since) {
                        Object[] sum = byUser.computeIfAbsent(r.userId, k -> new Object[]{r.nickname, 0});
                        sum[1] = (Integer) sum[1] + r.rice;
                        mine += req.user != null && r.userId == req.user.id ? r.rice : 0;
                    }
                }
            }
            List<Map.Entry<Integer, Object[]>> sorted = new ArrayList<>(byUser.entrySet());
            sorted.sort((a, b) -> (Integer) b.getValue()[1] - (Integer) a.getValue()[1]);
            List<Object> out = new ArrayList<>();
            for (Map.Entry<Integer, Object[]> e : sorted) {
                out.add(obj("name", e.getValue()[0], "icon", Catalog.IMG + "/images/avatar/" + e.getKey() + ".png",
                        "rice", e.getValue()[1], "is_vip", 0, "is_av_vip", 0, "level", 1));
            }
            return ok(out, "user_rice", mine, "end_time", CommunityRoutes.date(now()));
        });
        BackendServer.messageInData("/api/comments/post", "/api/comments/reply", "/api/comments/like",
                "/api/comments/delete", "/api/comments/firstCommentRice", "/api/episodes/like", "/api/cartoons/like",
                "/api/cartoons/share", "/api/cartoons/buy", "/api/cartoons/autoBuy", "/api/episodes/subscribe",
                "/api/rewards/post");
    }

    private static BackendServer.Resp locked(Catalog.Episode e) {
        return fail(ERR_LOCKED, "This episode costs " + e.fee + " coins; unlock it first");
    }

    static int fullPrice(Catalog.Title t) {
        int sum = 0;
        for (Catalog.Episode e : t.episodes) {
            sum += e.fee;
        }
        return sum * 8 / 10;
    }

    /**
     * type 1, 2, 3 or 6 buys one episode (episode_id); 4 buys every locked episode of the title;
     * 5 buys the listed episode_ids. Coins are taken only when the balance covers the whole price.
     */
    private static BackendServer.Resp buy(BackendServer.Req req) {
        if (req.user == null) {
            return needLogin();
        }
        Catalog.Title t = titleParam(req, "cartoon_id");
        if (t == null) {
            return fail(ERR_NOT_FOUND, "No such title");
        }
        int type = req.intParam("type", 1);
        List<Catalog.Episode> wanted = new ArrayList<>();
        if (type == 4) {
            wanted.addAll(t.episodes);
        } else if (type == 5) {
            for (String id : req.param("episode_ids", "").split(",")) {
                Catalog.Episode e = Catalog.episode(Json.toInt(id, -1));
                if (e != null && e.titleId == t.id) {
                    wanted.add(e);
                }
            }
        } else {
            Catalog.Episode e = episodeParam(req);
            if (e != null && e.titleId == t.id) {
                wanted.add(e);
            }
        }
        if (wanted.isEmpty()) {
            return fail(ERR_BAD_REQUEST, "No episode chosen");
        }
        synchronized (store()) {
            if (type == 2) {
                req.user.autoBuy.add(t.id);
            }
            return charge(req.user, wanted);
        }
    }

    /** Called with the store locked. */
    private static BackendServer.Resp charge(Store.User u, List<Catalog.Episode> episodes) {
        int price = 0;
        List<Catalog.Episode> locked = new ArrayList<>();
        for (Catalog.Episode e : episodes) {
            if (!store().isUnlocked(u, e)) {
                locked.add(e);
                price += e.fee;
            }
        }
        if (locked.isEmpty()) {
            return done("Already unlocked");
        }
        if (u.balance < price) {
            return fail(ERR_COINS, "Not enough coins: " + price + " needed, " + u.balance + " left");
        }
        u.balance -= price;
        for (Catalog.Episode e : locked) {
            u.purchased.add(e.id);
        }
        return done("Unlocked " + locked.size() + " episode(s) for " + price + " coins");
    }

    private static Set<Integer> likesOf(int type, int id) {
        if (type == 2) {
            Store.Reply r = store().replies.get(id);
            return r == null || r.deleted ? null : r.likes;
        }
        Store.Comment c = store().comments.get(id);
        return c == null || c.deleted ? null : c.likes;
    }

    static Map<String, Object> commentJson(Store.Comment c, Store.User viewer) {
        return obj(
                "id", c.id,
                "nickname", c.nickname,
                "level", 1,
                "image_url", Catalog.IMG + "/images/avatar/" + c.userId + ".png",
                "content", c.content,
                "type", 1,
                "created_at", c.createdAt,
                "is_vip", 0,
                "is_av_vip", 0,
                "comment_count", store().liveReplies(c).size(),
                "like_count", c.likes.size(),
                "is_like", viewer != null && c.likes.contains(viewer.id) ? 1 : 0,
                "user_id", c.userId,
                "label_image", "");
    }

    private static Map<String, Object> commentDetailItem(Store.Comment c, List<Store.Reply> replies, Store.User viewer) {
        List<Object> replyData = new ArrayList<>();
        for (Store.Reply r : replies.subList(0, Math.min(3, replies.size()))) {
            replyData.add(obj("user_id", r.userId, "nickname", r.nickname, "content", r.content, "be_reply_nickname", r.replyToNickname));
        }
        return obj("id", c.id, "type", 1, "user_id", c.userId, "head_icon", Catalog.IMG + "/images/avatar/" + c.userId + ".png",
                "nickname", c.nickname, "level", 1, "content", c.content, "like_count", c.likes.size(),
                "reply_count", replies.size(), "is_like", viewer != null && c.likes.contains(viewer.id) ? 1 : 0,
                "is_vip", 0, "is_av_vip", 0, "is_author", 0, "created_at", c.createdAt, "reply_data", replyData);
    }

    private static Map<String, Object> replyDetailItem(Store.Reply r, Store.User viewer) {
        return obj("id", r.id, "type", 2, "user_id", r.userId, "head_icon", Catalog.IMG + "/images/avatar/" + r.userId + ".png",
                "nickname", r.nickname, "level", 1, "content", r.content, "like_count", r.likes.size(), "reply_count", 0,
                "is_like", viewer != null && r.likes.contains(viewer.id) ? 1 : 0, "is_vip", 0, "is_av_vip", 0,
                "is_author", 0, "created_at", r.createdAt,
                "reply_data", Collections.singletonList(obj("user_id", r.userId, "nickname", r.nickname,
                        "content", r.content, "be_reply_nickname", r.replyToNickname)));
    }
}
