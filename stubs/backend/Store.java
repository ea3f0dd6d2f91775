package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The replacement backend's mutable state, kept in memory for the life of the server: accounts and
 * tokens, coins and purchases, comments and likes, favourites and history per account.
 */
final class Store {
    static final class User {
        int id;
        String account;
        String password;
        String nickname;
        String imageUrl;
        int balance;
        int gender = -1;
        String birthday = "";
        String email;
        String emailActivatedAt;
        String facebookId;
        String googleId;
        int readCoupons;
        int points;
        boolean firstCommentRewarded;
        long createdAt;
        final Set<Integer> purchased = new HashSet<>();
        final Set<Integer> autoBuy = new HashSet<>();
        final Set<Integer> likedEpisodes = new HashSet<>();
        final Set<Integer> likedTitles = new HashSet<>();
        /** "id:type" -> time of the last change, in the app's favourite sync format. */
        final Map<String, Long> favorites = new LinkedHashMap<>();
        /** "type:cartoon_id" -> the last uploaded history record. */
        final Map<String, Map<String, Object>> history = new LinkedHashMap<>();
        int historyVersion;
        final List<Map<String, Object>> recharges = new ArrayList<>();
        final Set<String> orders = new HashSet<>();
    }

    static final class Comment {
        int id;
        int kind; // 1 on a title, 2 on an episode
        int targetId; // title id or episode id
        int titleId;
        int userId;
        String nickname;
        String content;
        long createdAt;
        boolean deleted;
        final Set<Integer> likes = new HashSet<>();
        final List<Reply> replies = new ArrayList<>();
    }

    static final class Reply {
        int id;
        int commentId;
        int userId;
        String nickname;
        String content;
        String replyToNickname;
        long createdAt;
        boolean deleted;
        final Set<Integer> likes = new HashSet<>();
    }

    static final class Reward {
        int titleId;
        int userId;
        String nickname;
        int rice;
        long createdAt;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> byAccount = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Reply> replies = new LinkedHashMap<>();
    final List<Reward> rewards = new ArrayList<>();
    final Map<Integer, Integer> episodeLikes = new LinkedHashMap<>();
    final Set<Integer> closedTopBarMessages = new HashSet<>();
    /** Seconds of listening or watching reported per episode (track/progress). */
    final Map<Integer, Integer> playedSeconds = new LinkedHashMap<>();
    private int nextUserId = 1001;
    private int nextCommentId = 5001;
    private int nextReplyId = 8001;

    Store() {
        // a few comments from made-up readers, so lists are not empty on a fresh server
        User reader = newUser("reader@example.com", "reader-password");
        reader.nickname = "Harbor Reader";
        User fan = newUser("fan@example.com", "fan-password");
        fan.nickname = "Paper Fan";
        addComment(reader, 1, 101, 101, "The lighthouse chapter gave me chills.", Catalog.BASE_TIME + 90000);
        addComment(fan, 1, 101, 101, "Waiting for the next chapter!", Catalog.BASE_TIME + 95000);
        addComment(fan, 1, 201, 201, "The festival scene is beautiful.", Catalog.BASE_TIME + 99000);
        Comment onEpisode = addComment(reader, 2, 10101, 101, "Best first chapter this year.", Catalog.BASE_TIME + 100000);
        addReply(fan, onEpisode, "Agreed!", reader.nickname, Catalog.BASE_TIME + 101000);
        // rewards from the same readers, so the reward ranking of title 101 is not empty (the fan's is an old one)
        addReward(reader, 101, 500, System.currentTimeMillis() / 1000);
        addReward(fan, 101, 120, Catalog.BASE_TIME);
        // the reader's coins came from a recharge, listed in the recharge history
        reader.recharges.add(Json.obj("created_at", Catalog.BASE_TIME + 80000, "rice", 1000, "present", 0,
                "price", "9.99", "vip", 0, "month_card", -1));
        reader.balance = 500;
    }

    private void addReward(User u, int titleId, int rice, long time) {
        Reward r = new Reward();
        r.titleId = titleId;
        r.userId = u.id;
        r.nickname = u.nickname;
        r.rice = rice;
        r.createdAt = time;
        rewards.add(r);
    }

    synchronized User newUser(String account, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.account = account;
        u.password = password;
        u.nickname = account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
        u.imageUrl = Catalog.IMG + "/images/avatar/" + u.id + ".png";
        u.balance = 0; // a new account has no coins
        u.readCoupons = Catalog.NEW_USER_READ_COUPONS;
        u.createdAt = System.currentTimeMillis() / 1000;
        if (account.contains("@")) {
            u.email = account;
        }
        users.put(u.id, u);
        byAccount.put(account.toLowerCase(), u);
        return u;
    }

    synchronized User findAccount(String account) {
        return account == null ? null : byAccount.get(account.toLowerCase());
    }

    synchronized String issueToken(User u) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder("tk");
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), u.id);
        return token.toString();
    }

    synchronized User byToken(String token) {
        if (token == null) {
            return null;
        }
        Integer id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    synchronized Comment addComment(User u, int kind, int targetId, int titleId, String content, long time) {
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.kind = kind;
        c.targetId = targetId;
        c.titleId = titleId;
        c.userId = u.id;
        c.nickname = u.nickname;
        c.content = content;
        c.createdAt = time;
        comments.put(c.id, c);
        return c;
    }

    synchronized Reply addReply(User u, Comment c, String content, String replyTo, long time) {
        Reply r = new Reply();
        r.id = nextReplyId++;
        r.commentId = c.id;
        r.userId = u.id;
        r.nickname = u.nickname;
        r.content = content;
        r.replyToNickname = replyTo;
        r.createdAt = time;
        c.replies.add(r);
        replies.put(r.id, r);
        return r;
    }

    /** Live comments of one kind on one target, newest first or most liked first ("hot"). */
    synchronized List<Comment> commentsOn(int kind, int targetId, boolean hot) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (!c.deleted && c.kind == kind && c.targetId == targetId) {
                out.add(c);
            }
        }
        out.sort((a, b) -> {
            if (hot && a.likes.size() != b.likes.size()) {
                return b.likes.size() - a.likes.size();
            }
            return Long.compare(b.createdAt, a.createdAt) != 0 ? Long.compare(b.createdAt, a.createdAt) : b.id - a.id;
        });
        return out;
    }

    synchronized List<Reply> liveReplies(Comment c) {
        List<Reply> out = new ArrayList<>();
        for (Reply r : c.replies) {
            if (!r.deleted) {
                out.add(r);
            }
        }
        return out;
    }

    /** Whether this account may open the episode: free, bought, or nothing to pay. */
    synchronized void addPlayedSeconds(int episodeId, int seconds) {
        playedSeconds.merge(episodeId, seconds, Integer::sum);
    }

    synchronized int playedSeconds(int episodeId) {
        return playedSeconds.getOrDefault(episodeId, 0);
    }

    synchronized boolean isUnlocked(User u, Catalog.Episode e) {
        return !e.isPaid() || (u != null && u.purchased.contains(e.id));
    }

    synchronized String nextHistoryHash(User u) {
        u.historyVersion++;
        return "h" + u.id + "-" + u.historyVersion;
    }
}
