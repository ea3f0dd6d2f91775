/*
 * Keeps in memory the episode lists of a few comics, keyed by comic id, and answers range and
 * single-episode lookups from them, going to the server when a range is missing. Every fetched
 * reply goes through cacheEpisodes, which merges incoming episodes into the cached list by id,
 * trims old entries, appends the new ones with their index raised by one, and re-stores the list.
 * Comics passed to lockComic are not trimmed until unlockComic, which trims at once. All static
 * state is guarded by one shared monitor, and isReadable decides access from an episode's fee
 * info.
 */
package app.cache;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailEpisodesResult.ComicEpisode;
import com.sysato.comic.models.UserSession;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.player.callback.EpisodeListListener;

import java.util.ArrayList;

public class EpisodeCache {

    /**
     * Eviction in storeEpisodes only runs when more than this many other comics are held, so up to
     * four lists can be cached at once.
     */
    private static final int MAX_COMIC_COUNT = 3;
    /**
     * Per-comic bound that trimEpisodes enforces on an unlocked list, counting the episodes about
     * to be appended.
     */
    private static final int MAX_EPISODE_COUNT_PER_COMIC = 300;
    private static SparseArray<ArrayList<ComicEpisode>> episodesByComic = new SparseArray<ArrayList<ComicEpisode>>();
    /**
     * Comics exempt from trimming; this is a plain list, so locking the same id twice needs two
     * unlocks before trimming resumes.
     */
    private static ArrayList<Integer> lockedComicIds = new ArrayList<Integer>();

    /**
     * Java monitors are reentrant, so methods already holding this lock can call the helpers that
     * take it again.
     */
    private static final Object lock = new Object();

    private static void appendEpisodes(ArrayList<ComicEpisode> containedEpisodes,
            ArrayList<ComicEpisode> episodes) {

        synchronized (lock) {
            // Each new episode's index is raised by one in place before it is added, so an episode
            // arriving with index 0 is stored as 1, and the caller's array sees the changed object
            // too.
            for (ComicEpisode episode : episodes) {
                episode.index++;
                containedEpisodes.add(episode);
            }
        }
    }

    private static boolean isComicLocked(int cartoonId) {
        return lockedComicIds.contains(cartoonId);
    }

    /**
     * Removes entries from the front so that the list size plus moreEpisodeCount stays within the
     * per-comic limit; a locked comic or a null list is left alone. Example: 290 cached and 20
     * incoming give a delete count of 10, leaving 280 before the 20 are appended.
     */
    private static void trimEpisodes(int cartoonId,
            ArrayList<ComicEpisode> episodes, int moreEpisodeCount) {

        synchronized (lock) {
            if (!isComicLocked(cartoonId) && episodes != null) {
                int deleteCount = episodes.size() + moreEpisodeCount - MAX_EPISODE_COUNT_PER_COMIC;
                // If more than 300 arrive at once, the count is capped at the list size, so the
                // whole list is cleared and the append alone goes past the limit.
                if (deleteCount > episodes.size()) {
                    deleteCount = episodes.size();
                }

                if (deleteCount > 0) {
                    for (int i = 0; i < deleteCount; i++) {
                        episodes.remove(0);
                        if (episodes.size() == 0) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Episodes match by id only, and a null on either side never matches.
     */
    private static boolean isSameEpisode(ComicEpisode episode1, ComicEpisode episode2) {
        return episode1 != null && episode2 != null
                && episode1.id == episode2.id;
    }

    /**
     * The fee info's status flag is read as already bought, here and in every check below.
     */
    private static boolean isPurchased(@NonNull ComicEpisode episode) {
        return episode.feeInfo.status;
    }

    private static boolean isFreeEpisode(@NonNull ComicEpisode episode) {
        return episode.feeInfo.fee == 0 || episode.feeInfo.status;
    }

    /**
     * Ticket (type 3), timed (type 5) and coupon (type 7) use the same rule: bought, or VIP type 1
     * with a VIP session, or VIP type 2 with an isAvVip session.
     */
    private static boolean isTicketReadable(@NonNull ComicEpisode episode) {
        return episode.feeInfo.status ||
                episode.feeInfo.feeVipType == 1 && UserSession.isVip() ||
                episode.feeInfo.feeVipType == 2 && UserSession.isAvVip();
    }

    private static boolean isTimedReadable(ComicEpisode episode) {
        return episode.feeInfo.status ||
                episode.feeInfo.feeVipType == 1 && UserSession.isVip() ||
                episode.feeInfo.feeVipType == 2 && UserSession.isAvVip();
    }

    /**
     * Readable when the unlock day count is zero, the episode is bought, or the user is a VIP,
     * whatever the episode's VIP type.
     */
    private static boolean isVipReadable(@NonNull ComicEpisode episode) {
        return episode.feeInfo.unlockDay == 0 ||
                episode.feeInfo.status ||
                UserSession.isVip();
    }

    private static boolean isCouponReadable(ComicEpisode episode) {
        return episode.feeInfo.status ||
                episode.feeInfo.feeVipType == 1 && UserSession.isVip() ||
                episode.feeInfo.feeVipType == 2 && UserSession.isAvVip();
    }

    /**
     * Returns false for null and true when there is no fee info; otherwise the fee type picks the
     * rule, and type 6 or any unknown type is unreadable.
     */
    public static boolean isReadable(ComicEpisode episode) {
        if (episode == null) {
            return false;
        }

        if (episode.feeInfo == null) {
            return true;
        }

        switch (episode.feeInfo.feeType) {
            case 1:
                return isFreeEpisode(episode);

            case 2:
                return isVipReadable(episode);

            case 3:
                return isTicketReadable(episode);

            case 4:
                return isPurchased(episode);

            case 5:
                return isTimedReadable(episode);

            case 7:
                return isCouponReadable(episode);

            default:
                break;
        }

        return false;
    }

    /**
     * Compares the number of cached episodes with episodeId instead of looking the id up: with 10
     * cached, episodeId 10 passes and 11 fails, whatever ids those 10 carry.
     */
    public static boolean hasEnoughEpisodes(int cartoonId, int episodeId) {

        ArrayList<ComicEpisode> episodes = getCachedEpisodes(cartoonId);
        return episodes != null && episodes.size() != 0 && episodes.size() >= episodeId;
    }

    /**
     * Linear search returning the first cached episode with this id, or null when the comic is not
     * cached or nothing matches.
     */
    public static ComicEpisode findEpisodeById(int cartoonId, int id) {
        ArrayList<ComicEpisode> episodes = getCachedEpisodes(cartoonId);
        if (episodes != null) {
            for (int i = 0; i < episodes.size(); i++) {
                ComicEpisode episode = episodes.get(i);
                if (episode != null && episode.id == id) {
                    return episode;
                }
            }
        }
        return null;
    }

    /**
     * Same search by the cached index, which is one more than the index an episode carried when
     * cacheEpisodes appended it.
     */
    public static ComicEpisode findEpisodeByIndex(int cartoonId, int index) {
        ArrayList<ComicEpisode> episodes = getCachedEpisodes(cartoonId);
        if (episodes != null) {
            for (int i = 0; i < episodes.size(); i++) {
                ComicEpisode episode = episodes.get(i);
                if (episode != null && episode.index == index) {
                    return episode;
                }
            }
        }
        return null;
    }

    /**
     * 拉取 firstIndex 处的一集
     */
    public static void loadFirstEpisode(int cartoonId, int firstIndex,
                                        final EpisodeListListener listener) {

        // Results are cached under the request's detail_id param, and only the first returned
        // episode is passed on. An empty or failed response reports a failed load instead.
        HttpApi.fetchComicEpisodes(cartoonId, new ResultListener() {
            @Override
            public void onResult(ResponseData result) {
                if (result != null && result.data != null) {
                    ComicDetailEpisodesResult episodeResult = (ComicDetailEpisodesResult) result.data;
                    ComicEpisode[] episodes = episodeResult.episodes;

                    cacheEpisodes(result.extras.getInt("detail_id"), episodes);

                    if (listener != null) {
                        if (episodes != null && episodes.length > 0) {
                            ArrayList<ComicEpisode> listEpisodes = new ArrayList<>();
                            // episodes[0] is the same object cacheEpisodes just merged or
                            // appended, so its index already holds the cache's value.
                            listEpisodes.add(episodes[0]);
                            listener.onEpisodesLoaded(firstIndex, 1, listEpisodes);
                        } else {
                            listener.onLoadFailed(firstIndex, 1);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onLoadFailed(firstIndex, 1);
                    }
                }
            }
        }, firstIndex, 1);
    }

    /**
     * Each call adds one entry; unlockComic removes one.
     */
    public static void lockComic(int cartoonId) {
        synchronized (lock) {
            lockedComicIds.add(cartoonId);
        }
    }

    public static void unlockComic(int cartoonId) {
        synchronized (lock) {
            lockedComicIds.remove(Integer.valueOf(cartoonId));
        }

        // Trimming with no incoming count cuts a list that grew while locked back to the limit;
        // for example, 350 entries lose their 50 oldest.
        ArrayList<ComicEpisode> episodes = getCachedEpisodes(cartoonId);
        trimEpisodes(cartoonId, episodes, 0);
    }

    public static void loadEpisodeRange(final int cartoonId,
                                        final int maxEpisodeId, int episodeId, int loadCount,
                                        final EpisodeListListener listener) {

        // A start below 1 becomes 1 and the count shrinks so the end stays the same: start -2 with
        // count 10 becomes start 1 with count 7, covering 1 to 7.
        if (episodeId < 1) {
            loadCount = episodeId + loadCount - 1;
            episodeId = 1;
        }

        final int loadEpisodeId = episodeId;
        final int loadEpisodeCount = loadCount;
        // Only a complete range comes from the cache; any gap, or a count of zero or less, goes to
        // the network instead.
        ArrayList<ComicEpisode> episodes = getEpisodeRange(cartoonId, maxEpisodeId, episodeId, loadCount);
        if ((episodes != null) && (episodes.size() > 0)) {
            if (listener != null) {
                listener.onEpisodesLoaded(episodeId, loadCount, episodes);
            }
        } else {
            fetchEpisodeRange(cartoonId, maxEpisodeId, loadEpisodeId,
                    loadEpisodeCount, listener);
        }
    }

    /**
     * Always asks the server. The reply is cached under its detail_id, then the range is read back
     * from the list stored under cartoonId, so success needs that list to hold the whole range.
     */
    public static void fetchEpisodeRange(final int cartoonId,
                                    final int maxEpisodeId, int episodeId, int loadCount,
                                         final EpisodeListListener listener) {
        final int loadEpisodeId = episodeId;
        final int loadEpisodeCount = loadCount;

        HttpApi.fetchComicEpisodes(cartoonId, new ResultListener() {
            @Override
            public void onResult(ResponseData result) {

                if (result != null && result.data != null) {
                    ComicDetailEpisodesResult episodeResult = (ComicDetailEpisodesResult) result.data;
                    ComicEpisode[] episodes = episodeResult.episodes;

                    cacheEpisodes(result.extras.getInt("detail_id"), episodes);

                    if (listener != null) {
                        ArrayList<ComicEpisode> listEpisodes = getEpisodeRange(cartoonId, maxEpisodeId, loadEpisodeId,
                                loadEpisodeCount);
                        if (listEpisodes != null && listEpisodes.size() > 0) {
                            listener.onEpisodesLoaded(loadEpisodeId,
                                    loadEpisodeCount, listEpisodes);
                        } else {
                            listener.onLoadFailed(loadEpisodeId,
                                    loadEpisodeCount);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onLoadFailed(loadEpisodeId,
                                loadEpisodeCount);
                    }
                }
            }
        }, loadEpisodeId, loadEpisodeCount);
    }

    /**
     * Returns the stored list itself, not a copy, so callers that edit it change the cache; null
     * when the comic is not cached.
     */
    public static ArrayList<ComicEpisode> getCachedEpisodes(int cartoonId) {
        synchronized (lock) {
            return episodesByComic.get(cartoonId, null);
        }
    }

    /**
     * Collects cached episodes whose index lies in the requested range, capped at maxEpisodeId, in
     * list order, and returns them only when the full count is found; otherwise null.
     */
    public static ArrayList<ComicEpisode> getEpisodeRange(int cartoonId,
                                                     int maxEpisodeId, int episodeId, int episodeCount) {

        ArrayList<ComicEpisode> result = null;
        ArrayList<ComicEpisode> containedEpisodes = getCachedEpisodes(cartoonId);
        ArrayList<ComicEpisode> cachedEpisodes = new ArrayList<>();

        int finalEpisodeCount = episodeCount;
        // Clamps the range at the last episode: start 295, count 10 and max 300 give 6, so indexes
        // 295 to 300 are wanted.
        if ((episodeId + episodeCount - 1) > maxEpisodeId) {
            finalEpisodeCount = maxEpisodeId - episodeId + 1;
        }

        // The guard checks the unclamped count. A start past maxEpisodeId leaves a clamped count
        // of zero or less that no index satisfies, so null is returned.
        if (containedEpisodes != null && containedEpisodes.size() != 0
                && episodeCount > 0) {
            for (int i = 0; i < containedEpisodes.size(); i++) {
                ComicEpisode episode = containedEpisodes.get(i);
                if (episode != null) {
                    if (episode.index >= episodeId
                            && episode.index < (episodeId + finalEpisodeCount)) {
                        cachedEpisodes.add(episode);

                        if (cachedEpisodes.size() == finalEpisodeCount) {
                            result = cachedEpisodes;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the episode with index 1 from the cache, or else loads only that episode and looks
     * again; null when both miss or maxEpisodeId is below 1.
     */
    public static ComicEpisode getEpisode(int cartoonId, int maxEpisodeId) {
        ArrayList<ComicEpisode> episodes = getEpisodeRange(cartoonId, maxEpisodeId,
                1, 1);
        if (episodes != null && episodes.size() > 0) {
            return episodes.get(0);
        }

        // 第一集直接在这里拉数据
        ComicDetailEpisodesResult detailEpisodes = HttpApi.loadComicEpisodes(cartoonId,
                1, 1);
        if (detailEpisodes != null && detailEpisodes.episodes != null
                && detailEpisodes.episodes.length > 0) {
            // Here the reply is cached under cartoonId itself, and loadComicEpisodes hands back
            // its result directly rather than through a listener, so this call returns only once
            // the reply is in.
            cacheEpisodes(cartoonId, detailEpisodes.episodes);

            episodes = getEpisodeRange(cartoonId, maxEpisodeId, 1, 1);
            if (episodes != null && episodes.size() > 0) {
                return episodes.get(0);
            }
        }

        return null;
    }

    /**
     * Clears the lock set too, so previously locked comics are trimmed again from then on.
     */
    public static void clearAll() {
        synchronized (lock) {
            episodesByComic.clear();
            lockedComicIds.clear();
        }
    }

    /**
     * A null array changes nothing; the whole merge below runs under the lock.
     */
    public static void cacheEpisodes(int cartoonId, ComicEpisode[] episodes) {

        if (episodes == null) {
            return;
        }

        synchronized (lock) {
        ArrayList<ComicEpisode> containedEpisodes = getCachedEpisodes(cartoonId);
        if (containedEpisodes == null) {
            containedEpisodes = new ArrayList<>();
        }

        // 找出新的章节
        boolean hasFound = false;
        ArrayList<ComicEpisode> newEpisodes = new ArrayList<>();
        // An incoming episode with a cached id updates the cached object in place, so references
        // held elsewhere see the new data, and takes over its index. Duplicates within one
        // incoming array are checked only against the cached list, so each copy counts as new.
        for (ComicEpisode episode : episodes) {

            hasFound = false;

            for (ComicEpisode containedEpisode : containedEpisodes) {
                if (isSameEpisode(containedEpisode, episode)) {
                    episode.index = containedEpisode.index;
                    containedEpisode.title = episode.title;
                    containedEpisode.likeCount = episode.likeCount;
                    containedEpisode.watchCount = episode.watchCount;
                    containedEpisode.imgUrl = episode.imgUrl;
                    containedEpisode.createdAt = episode.createdAt;
                    containedEpisode.size = episode.size;
                    containedEpisode.likeStatus = episode.likeStatus;
                    containedEpisode.word = episode.word;
                    containedEpisode.is18Prohibition = episode.is18Prohibition;
                    containedEpisode.feeInfo = episode.feeInfo;
                    // An incoming downloadState of -1 keeps the cached value.
                    if (episode.downloadState != -1) {
                        containedEpisode.downloadState = episode.downloadState;
                    }

                    hasFound = true;
                    break;
                }
            }

            if (!hasFound) {
                newEpisodes.add(episode);
            }
        }

        // Trimming before the append removes only old entries, so freshly fetched episodes are
        // never the ones dropped.
        trimEpisodes(cartoonId, containedEpisodes, newEpisodes.size());
        appendEpisodes(containedEpisodes, newEpisodes);
        storeEpisodes(cartoonId, containedEpisodes);
        }
    }

    /**
     * With no ids, every cached episode with fee info is marked bought; with ids, only the first
     * match per id that has fee info. Nothing happens for a comic that is not cached.
     */
    public static void markPurchased(int cartoonId, int... episodeIds) {
        ArrayList<ComicEpisode> episodes = getCachedEpisodes(cartoonId);
        if (episodes == null || episodes.isEmpty()) {
            return;
        }

        synchronized (lock) {
            if (episodeIds == null || episodeIds.length == 0) {
                for (ComicEpisode episode : episodes) {
                    if (episode != null && episode.feeInfo != null) {
                        episode.feeInfo.status = true;
                    }
                }
            } else {
                for (int episodeId : episodeIds) {
                    for (ComicEpisode episode : episodes) {
                        if (episode != null && episode.id == episodeId) {
                            if (episode.feeInfo != null) {
                                // The break is inside the fee-info check, so a match without fee
                                // info lets the search go on to later entries with the same id.
                                episode.feeInfo.status = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void storeEpisodes(int cartoonId,
                                      ArrayList<ComicEpisode> episodes) {
        synchronized (lock) {
            episodesByComic.remove(cartoonId);
            // SparseArray keeps keys sorted, so re-storing a comic keeps its place, and
            // removeAt(0) evicts the comic with the smallest id, not the least recently used one.
            if (episodesByComic.size() > MAX_COMIC_COUNT) {
                episodesByComic.removeAt(0);
            }

            episodesByComic.put(cartoonId, episodes);
        }
    }
}
