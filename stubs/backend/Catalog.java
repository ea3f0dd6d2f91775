package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The replacement backend's small made-up data set: comics, videos, novels and audio books with
 * their episodes, plus tags, home categories, hot words, notices and payment items. Built once in
 * code; nothing here is real content.
 */
final class Catalog {
    static final int COMIC = 1;
    static final int VIDEO = 2;
    static final int NOVEL = 3;
    static final int AUDIO = 4;

    /** Hosts stay placeholders; the app's local-server setting sends them to this server. */
    static final String IMG = "https://img.comic.example";
    static final String MEDIA = "https://media.comic.example";
    static final String WEB = "https://www.comic.example";

    /** Episodes from this index on cost coins (unless the title is all free). */
    static final int FIRST_PAID_INDEX = 4;
    static final int EPISODE_FEE = 20;
    /** Read coupons that each new account gets, the new-user gift that the app config announces. */
    static final int NEW_USER_READ_COUPONS = 1;
    /** A month of days after release, then every episode is free: keeps the data set stable. */
    static final long BASE_TIME = 1735689600L; // 2025-01-01 00:00:00 UTC, in seconds

    static final class Title {
        int id;
        int type;
        String title;
        String author;
        int[] tags;
        int status; // 1 ongoing, 2 finished
        int watchCount;
        int likeCount;
        String description;
        boolean allFree;
        long updateTime;
        final List<Episode> episodes = new ArrayList<>();

        String cover() {
            return IMG + "/images/cover/" + id + ".png";
        }

        String banner() {
            return IMG + "/images/banner/" + id + ".png";
        }

        String actionUrl() {
            return "truecolor.manga://" + HOSTS[type] + "/" + id;
        }

        String tagNames() {
            StringBuilder out = new StringBuilder();
            for (int tag : tags) {
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(TAGS.get(tag));
            }
            return out.toString();
        }
    }

    static final class Episode {
        int id;
        int titleId;
        int index;
        String title;
        int fee;
        long createdAt;
        int pictures; // comic pages

        boolean isPaid() {
            return fee > 0;
        }
    }

    private static final String[] HOSTS = {"", "cartoon", "videos", "book", "soundFiction"};

    static final Map<Integer, String> TAGS = new LinkedHashMap<>();
    static final Map<Integer, Title> TITLES = new LinkedHashMap<>();
    static final Map<Integer, Episode> EPISODES = new LinkedHashMap<>();

    static {
        TAGS.put(1, "Fantasy");
        TAGS.put(2, "Action");
        TAGS.put(3, "Romance");
        TAGS.put(4, "Sci-Fi");
        TAGS.put(5, "Comedy");
        TAGS.put(6, "Mystery");

        // id | type | title | author | tags | status | watch | like | all free | description
        String[] rows = {
                "101|1|Moon Harbor|Aki Sato|1,6|1|52000|3100|0|A lighthouse keeper's daughter finds a door under the harbor.",
                "102|1|Paper Knights|Ren Ito|2,5|1|48000|2900|0|Origami soldiers guard a sleepy town from paper-eating moths.",
                "103|1|Cafe at Dusk|Mina Park|3,5|2|36000|4100|0|Two rivals share one tiny cafe, one shift each.",
                "104|1|Clockwork Garden|Leo Grant|4,1|2|21000|1500|1|A gardener repairs the mechanical flowers of a floating city.",
                "201|2|Harbor Lights|Studio Kite|1,3|1|67000|5200|0|The animated tale of the harbor festival night.",
                "202|2|Sky Courier|Studio Kite|2,4|2|30500|2100|0|A courier pilot delivers letters between sky islands.",
                "301|3|The Lantern Keeper|Iris Vale|1,6|1|15000|900|0|Every lantern in the old quarter hides a promise.",
                "302|3|Salt and Ink|Tom Reyes|3|2|11800|760|0|A sailor writes letters he never sends.",
                "401|4|Night Train Stories|Nora Lee|6,5|1|9100|640|0|Short stories told between the stations of a night train.",
                "402|4|Tea House Tales|Kai Moreno|3,1|2|7300|420|1|Tales overheard in a mountain tea house.",
        };
        int[] episodeCounts = {0, 6, 4, 5, 4};
        for (String row : rows) {
            String[] f = row.split("\\|");
            Title t = new Title();
            t.id = Integer.parseInt(f[0]);
            t.type = Integer.parseInt(f[1]);
            t.title = f[2];
            t.author = f[3];
            String[] tagIds = f[4].split(",");
            t.tags = new int[tagIds.length];
            for (int i = 0; i < tagIds.length; i++) {
                t.tags[i] = Integer.parseInt(tagIds[i]);
            }
            t.status = Integer.parseInt(f[5]);
            t.watchCount = Integer.parseInt(f[6]);
            t.likeCount = Integer.parseInt(f[7]);
            t.allFree = "1".equals(f[8]);
            t.description = f[9];
            int count = episodeCounts[t.type];
            for (int i = 1; i <= count; i++) {
                Episode e = new Episode();
                e.id = t.id * 100 + i;
                e.titleId = t.id;
                e.index = i;
                e.title = episodeWord(t.type) + " " + i;
                e.fee = (!t.allFree && i >= FIRST_PAID_INDEX) ? EPISODE_FEE : 0;
                e.createdAt = BASE_TIME + (t.id % 100) * 3600L + i * 86400L;
                e.pictures = t.type == COMIC ? 4 : 0;
                t.episodes.add(e);
                EPISODES.put(e.id, e);
            }
            t.updateTime = t.episodes.get(t.episodes.size() - 1).createdAt;
            TITLES.put(t.id, t);
        }
    }

    private Catalog() {
    }

    private static String episodeWord(int type) {
        switch (type) {
            case VIDEO: return "Episode";
            case NOVEL: return "Chapter";
            case AUDIO: return "Part";
            default: return "Chapter";
        }
    }

    static Title title(int id) {
        return TITLES.get(id);
    }

    static Episode episode(int id) {
        return EPISODES.get(id);
    }

    static List<Title> ofType(int type) {
        List<Title> out = new ArrayList<>();
        for (Title t : TITLES.values()) {
            if (type <= 0 || t.type == type) {
                out.add(t);
            }
        }
        return out;
    }

    /** Titles whose name, author, description or tags contain the word (any case). */
    static List<Title> search(String word, int type) {
        List<Title> out = new ArrayList<>();
        if (word == null || word.trim().isEmpty()) {
            return out;
        }
        String w = word.trim().toLowerCase(Locale.ROOT);
        for (Title t : ofType(type)) {
            String hay = (t.title + " " + t.author + " " + t.description + " " + t.tagNames()).toLowerCase(Locale.ROOT);
            if (hay.contains(w)) {
                out.add(t);
            }
        }
        return out;
    }

    /** rank 1 most watched, 2 newest, 3 most liked; type 0 = every kind. */
    static List<Title> ranked(int rankType, int type) {
        List<Title> out = ofType(type);
        Comparator<Title> order;
        if (rankType == 2) {
            order = (a, b) -> Long.compare(b.updateTime, a.updateTime);
        } else if (rankType == 3) {
            order = (a, b) -> Integer.compare(b.likeCount, a.likeCount);
        } else {
            order = (a, b) -> Integer.compare(b.watchCount, a.watchCount);
        }
        Collections.sort(out, order);
        return out;
    }

    static List<Title> withTag(int tagId, int type) {
        List<Title> out = new ArrayList<>();
        for (Title t : ofType(type)) {
            for (int tag : t.tags) {
                if (tag == tagId) {
                    out.add(t);
                    break;
                }
            }
        }
        return out;
    }

    /** Home tabs: id, name, type (the page kind; 0 mixes every kind). */
    static final Object[][] HOME_CATEGORIES = {
            {1, "Featured", 0},
            {2, "Comics", COMIC},
            {3, "Videos", VIDEO},
            {4, "Novels", NOVEL},
            {5, "Audio", AUDIO},
    };

    static int homeCategoryType(int categoryId) {
        for (Object[] c : HOME_CATEGORIES) {
            if ((Integer) c[0] == categoryId) {
                return (Integer) c[2];
            }
        }
        return 0;
    }

    static final String[] HOT_WORDS = {"Moon Harbor", "Sky Courier", "Fantasy", "Romance", "Night Train Stories", "Mystery"};

    /** id, title, content, created (seconds). */
    static final Object[][] NOTICES = {
            {1, "Welcome", "Thanks for trying the app. New chapters arrive every week.", BASE_TIME + 3600},
            {2, "Maintenance", "Short maintenance on Sunday 02:00-02:30.", BASE_TIME + 7200},
    };

    /** Coin packs for the payment screen: item id, shop id (the pack's own store product), coins. */
    static final Object[][] PAYMENT_ITEMS = {
            {"coins_100", "com.book.fiction.coins100", 100},
            {"coins_300", "com.book.fiction.coins300", 300},
            {"coins_1000", "com.book.fiction.coins1000", 1000},
    };

    static int coinsForProduct(String productId) {
        for (Object[] item : PAYMENT_ITEMS) {
            if (item[1].equals(productId)) {
                return (Integer) item[2];
            }
        }
        return 0;
    }

    /** The text of a novel chapter (plain UTF-8, as the reader takes it when no native parser is loaded). */
    static String chapterText(Episode e, boolean simplified) {
        Title t = title(e.titleId);
        StringBuilder out = new StringBuilder();
        out.append(t.title).append(" - ").append(e.title).append("\n\n");
        String[] lines = {
                "The street lamps came on one by one as the rain stopped.",
                "Nobody in the quarter remembered who had lit the first lantern.",
                "She counted the steps to the harbor, as she did every evening.",
                "Somewhere a bell rang twice, and then the night was quiet again.",
        };
        for (int p = 0; p < 6; p++) {
            out.append(lines[(p + e.index) % lines.length]);
            if (simplified) {
                out.append('\n');
            } else {
                out.append(' ').append(lines[(p + e.index + 1) % lines.length]).append("\n\n");
            }
        }
        return out.toString();
    }
}
