/*
 * Keeps the user's favorites for four kinds of content: comics and books in content-provider
 * tables, videos in table 0 of VideoDataProvider, and local audio books in the
 * AudioBookFavoriteManager store. Public entry points pick the kind with the PrefsHelper checks
 * and hand the item's comicId to a per-kind helper that inserts, updates, soft-deletes (operate -1
 * plus a fresh time) or touches the row. Server update results are split by item type, applied
 * where the remote episode count is higher than the local one, and the applied items become a
 * notification. Two static fields hold shared state: the time of the last favorite-id request, and
 * a guard for the one-time download migration.
 */
package com.sysato.comic.logics;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.book.fiction.R;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.db.BookFavoriteProvider;
import com.sysato.comic.db.ComicFavoriteProvider;
import com.sysato.comic.db.DownloadDetailProvider;
import com.sysato.comic.db.VideoDataProvider;
import com.sysato.comic.db.audio.favorite.AudioBookFavorite;
import com.sysato.comic.db.audio.favorite.AudioBookFavoriteManager;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.models.FavoriteUpdateResult;
import com.sysato.comic.models.GetFavoriteDetailResult;
import app.context.SdkApplication;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All members are static and keep no per-instance state, so callers use the class directly and
 * share its two static fields.
 */
public class FavoriteManager {

    /**
     * Projection for joinComicFavoriteIds: only the id column is read from each comic row.
     */
    private static final String[] comicIdColumns = new String[] {
        "id"
    };

    /**
     * Projection for joinVideoFavoriteIds, which reads only the id column of each video row.
     */
    private static final String[] videoIdColumns = new String[] {
        "id"
    };

    /**
     * Projection for the book existence checks; those queries only count rows, so a single column
     * is enough.
     */
    private static final String[] bookIdColumns = new String[] {
        "book_id"
    };

    /**
     * Projection for countNewVideoFavorites, which reads nothing from the rows and only counts
     * them.
     */
    private static final String[] videoIdsColumns = new String[] {
        "id"
    };

    /**
     * Projection for the video existence checks, which only count the rows that match.
     */
    private static final String[] videoIdFilterColumns = new String[] {
        "id"
    };

    /**
     * Projection for countNewBookFavorites, which only needs the number of matching rows.
     */
    private static final String[] bookIdFilterColumns = new String[] {
        "book_id"
    };

    /**
     * Time in milliseconds of the last request that requestFavoriteIds accepted. It starts at 0,
     * so the first call always gets through, and it is read and written only inside that
     * synchronized method.
     */
    private static long lastIdsRequestTime;

    /**
     * Set to true just before the migration task is queued and back to false at the end of its
     * doInBackground, so repeated calls do not queue a second migration while one is pending.
     */
    private static boolean downloadMigrationRunning;

    /**
     * Returns the stored record for the id, or null when there is none. It does not filter on
     * operate, so a soft-deleted record (operate -1) is returned as well, and callers that care
     * check operate themselves.
     */
    public static AudioBookFavorite findFavorite(int id) {
        return AudioBookFavoriteManager.getInstance().getById(id);
    }

    /**
     * Counts local audio-book favorites whose isNew is 1. getFavorites returns only operate-0
     * records, so soft-deleted ones are never counted. A null list from the store gives 0.
     */
    public static int countNewFavorites(Context context) {

        int count = 0;
        List<AudioBookFavorite> favorites = getFavorites();
        if (favorites != null) {
            for (AudioBookFavorite favorite : favorites) {
                if (favorite.isNew == 1) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Builds a ComicDetail from a local favorite so it can go through the same paths as server
     * items. The type is fixed at 4, the number notifyFavoriteUpdates also uses for local
     * audio-book items. recentData goes into recentDate unchanged.
     */
    public static ComicDetailResult.ComicDetail toComicDetail(AudioBookFavorite favorite) {
        ComicDetailResult.ComicDetail comic = new ComicDetailResult.ComicDetail();
        comic.comicId = favorite.id;
        comic.author = favorite.author;
        comic.imgUrl = favorite.cover;
        comic.title = favorite.name;
        comic.episodesCount = favorite.episodeCount;
        comic.status = favorite.status;
        comic.isNew = favorite.isNew;
        comic.recentDate = favorite.recentData;
        comic.type = 4;
        return comic;
    }

    /**
     * The count comes from the cursor size alone, and no row data is read. The selection tests
     * only is_new, so soft-deleted rows marked new are counted too. A null cursor gives 0.
     */
    public static int countNewBookFavorites(Context context) {

        int count = 0;
        Cursor cursor = context.getContentResolver().query(BookFavoriteProvider.CONTENT_URI,
                bookIdFilterColumns, "is_new=1", null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Same counting as the book version, run against the comic table and its id column.
     */
    public static int countNewComicFavorites(Context context) {

        int count = 0;
        Cursor cursor = context.getContentResolver().query(ComicFavoriteProvider.CONTENT_URI,
                new String[] {"id"}, "is_new=1", null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Video rows keep their flag in has_new rather than is_new. The query goes through
     * VideoDataProvider.queryTable on table 0 instead of a ContentResolver.
     */
    public static int countNewVideoFavorites() {

        int count = 0;
        Cursor cursor = VideoDataProvider.queryTable(0,
                videoIdsColumns, "has_new=1", null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * True when any book row has this id. The selection does not test operate, so a soft-deleted
     * row counts. The save and update helpers depend on this: they update a deleted row back to
     * operate 0 instead of inserting a second row with the same book_id.
     */
    private static boolean isBookFavorited(Context context, int bookId) {

        boolean result = false;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(BookFavoriteProvider.CONTENT_URI, bookIdColumns,
                "book_id=?", new String[] { String.valueOf(bookId) }, null);
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * The id goes into the selection as text (comicId 42 gives "id=42"). Like the book check, this
     * ignores operate and only tells whether a row exists.
     */
    private static boolean isComicFavorited(Context context, int comicId) {

        boolean result = false;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ComicFavoriteProvider.CONTENT_URI, new String[] {"id"},
                "id=" + comicId, null, null);
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * Existence check for a video row in table 0. The sort order passed along does not change the
     * count, which is the only thing read.
     */
    private static boolean isVideoFavorited(int videoId) {
        boolean result = false;

        Cursor cursor = VideoDataProvider.queryTable(0,
                videoIdFilterColumns, "id=" + videoId, null,
                "time_stamp DESC, updated_at DESC");
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    // operate == -1 marks a favorite as deleted
    private static boolean isBookFavoriteActive(Context context, int id) {
        ContentResolver resolver = context.getContentResolver();
        // For id 12 this builds "book_id = 12 AND operate != -1 ". A row that
        // markBookFavoriteDeleted has soft-deleted therefore no longer counts as favorited.
        String qs = "book_id = " + id + " AND operate != -1 ";
        Cursor cursor = resolver.query(BookFavoriteProvider.CONTENT_URI, bookIdColumns, qs,
                null, null);
        boolean result = false;
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * Comic form of the active check: a row with this id whose operate is not -1.
     */
    private static boolean isComicFavoriteActive(Context context, int id) {
        ContentResolver resolver = context.getContentResolver();
        String qs = "id = " + id + " AND operate != -1 ";
        Cursor cursor = resolver.query(ComicFavoriteProvider.CONTENT_URI, new String[] {"id"}, qs,
                null, null);
        boolean result = false;
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * The kind is taken from the PrefsHelper checks, in this order: video, comic, book, local
     * audio book. Comic, video and book count any operate other than -1 as
     * active. The local audio book needs operate exactly 0. Anything else is reported as not
     * favorited.
     */
    public static boolean isFavorited(Context context, ComicDetailResult.ComicDetail comic) {

        // The order of the checks decides the kind if more than one PrefsHelper check were true
        // for the same item. When none matches, the method falls through to false.
        if (PrefsHelper.isVideo(comic)) {
            return isVideoFavoriteActive(comic.comicId);
        } else if (PrefsHelper.isComic(comic)) {
            return isComicFavoriteActive(context, comic.comicId);
        } else if (PrefsHelper.isBook(comic)) {
            return isBookFavoriteActive(context, comic.comicId);
        } else if (PrefsHelper.isAudioBook(comic)) {
            AudioBookFavorite favorite = findFavorite(comic.comicId);
            // A missing record gives false here, and so does any operate value other than 0, not
            // just -1.
            return favorite != null && favorite.operate == 0;
        }

        return false;
    }

    /**
     * Video form of the active check. It uses the same operate != -1 rule on table 0 that the
     * comic and book checks use.
     */
    private static boolean isVideoFavoriteActive(int id) {

        String qs = "id = " + id + " AND operate != -1 ";
        boolean result = false;
        Cursor cursor = VideoDataProvider.queryTable(0,
                videoIdFilterColumns, qs, null, "time_stamp DESC, updated_at DESC");
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * Clears the flag on the stored record and writes the whole record back through insert, the
     * same call used to add records. Nothing happens when no record exists for the id.
     */
    private static void clearLocalNewFlag(int comicId) {

        AudioBookFavorite favorite = findFavorite(comicId);
        if (favorite != null) {
            favorite.isNew = 0;
            AudioBookFavoriteManager.getInstance().insert(favorite);
        }
    }

    /**
     * Updates every row with this book_id without checking first. When there is no such row, the
     * update matches nothing and changes nothing.
     */
    private static void clearBookNewFlag(Context context, int bookId) {

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("is_new", 0);
        resolver.update(BookFavoriteProvider.CONTENT_URI, values, "book_id="
                + bookId, null);
    }

    /**
     * Comic form of the new-flag reset. It matches on the id column and, like the book version,
     * does no existence check.
     */
    private static void clearComicNewFlag(Context context, int comicId) {

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("is_new", 0);
        resolver.update(ComicFavoriteProvider.CONTENT_URI, values, "id="
                + comicId, null);
    }

    /**
     * Dispatches on the same type checks as isFavorited. Video clears has_new, and the others
     * clear is_new.
     */
    public static void clearNewState(Context context, ComicDetailResult.ComicDetail comic) {

        if (PrefsHelper.isVideo(comic)) {
            clearVideoNewFlag(comic);
        } else if (PrefsHelper.isComic(comic)) {
            clearComicNewFlag(context, comic.comicId);
        } else if (PrefsHelper.isBook(comic)) {
            clearBookNewFlag(context, comic.comicId);
        } else if (PrefsHelper.isAudioBook(comic)) {
            clearLocalNewFlag(comic.comicId);
        }
    }

    /**
     * Builds the selection "id=<comicId>" (comicId 7 gives "id=7"), so the row is found by the
     * favorite's id column. clearVideoNewFlagById matches the video_id column instead.
     */
    private static void clearVideoNewFlag(ComicDetailResult.ComicDetail comic) {
        ContentValues values = new ContentValues(1);
        values.put("has_new", 0);
        VideoDataProvider.updateTable(0, values,
                new StringBuffer(3).append("id").append("=")
                        .append(comic.comicId).toString(), null);
    }

    /**
     * Batch soft delete for local favorites: each record found gets operate -1 and a fresh time,
     * and ids with no record are skipped. All changes are written in one insertAll call. A null
     * list does nothing.
     */
    public static void markLocalFavoritesDeleted(ArrayList<Integer> ids) {
        if (ids != null) {
            List<AudioBookFavorite> updates = new ArrayList<AudioBookFavorite>();
            for (Integer id: ids) {
                AudioBookFavorite favorite = AudioBookFavoriteManager.getInstance().getById(id);
                if (favorite != null) {
                    favorite.recentData = PrefsHelper.getCurrentTimeSeconds();
                    favorite.operate = -1;
                    updates.add(favorite);
                }
            }
            AudioBookFavoriteManager.getInstance().insertAll(updates);
        }
    }

    /**
     * Single-item form of markLocalFavoritesDeleted. The record stays in the store until
     * purgeDeletedFavorites removes records with operate -1.
     */
    private static void removeLocalFavorite(ComicDetailResult.ComicDetail comic) {

        if (comic != null) {
            AudioBookFavorite favorite = AudioBookFavoriteManager.getInstance().getById(comic.comicId);
            if (favorite != null) {
                //mark the recent date of the favorite
                favorite.recentData = PrefsHelper.getCurrentTimeSeconds();
                //mark the favorite as deleted
                favorite.operate = -1;
                AudioBookFavoriteManager.getInstance().insert(favorite);
            }
        }
    }

    /**
     * The row is kept and marked instead of deleted. Afterwards isBookFavoriteActive reports
     * false, while isBookFavorited still sees the row, so adding the book again updates this row
     * back to operate 0.
     */
    private static void markBookFavoriteDeleted(Context context, int bookId) {

        if (isBookFavorited(context, bookId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(2);
            long timestamp = System.currentTimeMillis() / 1000l;
            values.put("recent_date", PrefsHelper.getCurrentTimeSeconds());
            values.put("operate", -1);
            resolver.update(BookFavoriteProvider.CONTENT_URI, values,
                    "book_id=?", new String[]{String.valueOf(bookId)});
        }
    }

    /**
     * Hands the id list unchanged to BookFavoriteProvider.touchFavorites. Any batch behaviour is
     * defined there.
     */
    public static void deleteBookFavorites(ArrayList<Integer> ids) {
        BookFavoriteProvider.touchFavorites(ids);
    }

    /**
     * Hands the id list unchanged to ComicFavoriteProvider.markRemoved.
     */
    public static void deleteComicFavorites(ArrayList<Integer> ids) {
        ComicFavoriteProvider.markRemoved(ids);
    }

    /**
     * Comic soft delete. It sets recent_date and operate -1 only when a row with this id exists.
     */
    private static void markComicFavoriteDeleted(Context context, int comicId) {

        if (isComicFavorited(context, comicId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(2);
            long timestamp = System.currentTimeMillis() / 1000l;
            values.put("recent_date",
                    PrefsHelper.getCurrentTimeSeconds());
            values.put("operate", -1);
            resolver.update(ComicFavoriteProvider.CONTENT_URI, values,
                    "id=?", new String[] {
                            String.valueOf(comicId)
                    });
        }
    }

    /**
     * Dispatches to the soft delete for each kind. Videos store the deletion time in time_stamp,
     * while comics and books use recent_date and local records use recentData. An item that
     * matches no check is left as it is.
     */
    public static void removeFavorite(Context context, ComicDetailResult.ComicDetail comic) {

        if (PrefsHelper.isVideo(comic)) {
            markVideoFavoriteDeleted(comic.comicId);
        } else if (PrefsHelper.isComic(comic)) {
            markComicFavoriteDeleted(context, comic.comicId);
        } else if (PrefsHelper.isBook(comic)) {
            markBookFavoriteDeleted(context, comic.comicId);
        } else if (PrefsHelper.isAudioBook(comic)) {
            removeLocalFavorite(comic);
        }
    }

    /**
     * Video soft delete. It writes operate -1 and refreshes time_stamp, and only does so when a
     * row with this id exists.
     */
    private static void markVideoFavoriteDeleted(int videoId) {

        if (isVideoFavorited(videoId)) {
            ContentValues values = new ContentValues(2);
            long timestamp = System.currentTimeMillis() / 1000l;
            values.put("time_stamp", PrefsHelper.getCurrentTimeSeconds());
            values.put("operate", -1);
            VideoDataProvider.updateTable(0, values,
                            "id=?",
                            new String[] {
                                    String.valueOf(videoId)
                            });
        }
    }

    /**
     * Hands the id list unchanged to VideoDataProvider.markFavoritesDeleted.
     */
    public static void deleteVideoFavorites(ArrayList<Integer> ids) {
        VideoDataProvider.markFavoritesDeleted(ids);
    }

    /**
     * Matches on the video_id column, not id, so it needs the video's own id. For example, 5
     * builds "video_id=5".
     */
    public static void clearVideoNewFlagById(int videoId) {
        ContentValues values = new ContentValues();
        values.put("has_new", 0);
        VideoDataProvider.updateTable(0, values,
                "video_id=" + videoId, null);
    }

    /**
     * Builds a fresh record from the detail, so fields the detail does not supply, such as isNew
     * and updateTime, keep the record's defaults. operate 0 is what makes getFavorites and
     * isFavorited see it. A null comic does nothing.
     */
    public static void addLocalFavorite(ComicDetailResult.ComicDetail comic) {
        if (comic != null) {
            AudioBookFavorite favorite = new AudioBookFavorite();
            favorite.id=comic.comicId;
            favorite.author=comic.author;
            favorite.cover=comic.imgUrl;
            favorite.name=comic.title;
            favorite.status=comic.status;
            favorite.episodeCount=comic.episodesCount;
            favorite.recentData = PrefsHelper.getCurrentTimeSeconds();
            favorite.operate = 0;

            AudioBookFavoriteManager.getInstance().insert(favorite);
        }
    }

    public static void notifyFavoriteUpdates(FavoriteUpdateResult result) {
        // Nothing is stored or shown for a null result, a result that is not a success, or a null
        // item array.
        if (result != null) {
            FavoriteUpdateResult.FavoriteUpdateItem[] items = result.items;
            if (result.isSuccess() && items != null) {
                ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> updateItems;
                ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> comicItems =
                        new ArrayList<FavoriteUpdateResult.FavoriteUpdateItem>();
                ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> videoItems =
                        new ArrayList<FavoriteUpdateResult.FavoriteUpdateItem>();
                ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> bookItems =
                        new ArrayList<FavoriteUpdateResult.FavoriteUpdateItem>();
                ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> localItems =
                        new ArrayList<FavoriteUpdateResult.FavoriteUpdateItem>();
                // item types: 1 comic, 2 video, 3 book, 4 local audio book
                for (FavoriteUpdateResult.FavoriteUpdateItem updateItem : items) {
                    int type = updateItem.type;
                    if (1 == type) {
                        comicItems.add(updateItem);
                    } else if (2 == type) {
                        videoItems.add(updateItem);
                    } else if (3 == type) {
                        bookItems.add(updateItem);
                    } else if (4 == type) {
                        localItems.add(updateItem);
                    }
                }

                // Each apply step returns only the items whose stored episode count was raised.
                // Their lists are joined in the order comic, video, book, local before sorting.
                updateItems = new ArrayList<FavoriteUpdateResult.FavoriteUpdateItem>();
                if (comicItems.size() > 0) {
                    updateItems.addAll(applyComicUpdates(comicItems));
                }
                if (videoItems.size() > 0) {
                    updateItems.addAll(applyVideoUpdates(videoItems));
                }
                if (bookItems.size() > 0) {
                    updateItems.addAll(applyBookUpdates(bookItems));
                }
                if (localItems.size() > 0) {
                    updateItems.addAll(applyLocalFavoriteUpdates(localItems));
                }
                // No notification is shown when no favorite was updated.
                if (updateItems.size() > 0) {
                    Context context = SdkApplication.getInstance();
                    String title = context.getResources().getString(
                            R.string.comic_update_notification);
                    ArrayList<String> notificationContent = new ArrayList<String>();

                    // A fresh FavoriteUpdateItem serves as the Comparator, so the order of the
                    // notification lines is whatever that class's compare method defines.
                    Collections.sort(updateItems, new FavoriteUpdateResult.FavoriteUpdateItem());

                    for (FavoriteUpdateResult.FavoriteUpdateItem updateItem : updateItems) {
                        final String suffix;
                        // This caps the text at five lines. With eight updated items, five lines
                        // are added, the sixth pass adds "  ......" and the loop stops. With
                        // exactly five items, the loop ends before this check runs again, so no
                        // ellipsis is added.
                        if (notificationContent.size() == 5) {
                            notificationContent.add("  ......");
                            break;
                        }
                        int itemType = updateItem.type;
                        String lineContent;
                        // Picks the unit word that follows the count. Books and local audio books
                        // share the book hint, and any other type gets the video hint.
                        switch (itemType) {
                            case 1:
                                suffix = context.getResources().getString(
                                        R.string.comic_episode_hint);
                                break;
                            case 2:
                                suffix = context.getResources().getString(
                                        R.string.video_episode_hint);
                                break;
                            case 3:
                            case 4:
                                suffix = context.getResources().getString(
                                        R.string.book_episode_hint);
                                break;
                            default:
                                suffix = context.getResources().getString(
                                        R.string.video_episode_hint);
                                break;
                        }
                        // Each line fills the update_to format with the item name, its
                        // episodeCount and the unit word chosen above.
                        lineContent = context.getResources().getString(R.string.update_to,
                                updateItem.name, updateItem.episodeCount, suffix);
                        notificationContent.add(lineContent);
                    }
                    // The same string is passed twice, for the two title parameters, and the
                    // collected lines are shown together in one favorite-update notification.
                    NotificationHelper.showFavoriteUpdate(context, title, title, notificationContent);
                }
            }
        }
    }

    /**
     * Reuses the stored record when there is one, including a soft-deleted one, which is revived
     * by operate 0. Otherwise it starts a new record that carries only the id and time until
     * saveFavoriteDetails fills in the rest. All records are written in one insertAll call, and a
     * null list does nothing.
     */
    public static void saveFavorites(List<FavoriteSyncManager.FavoriteEntry> favorites) {

        if (favorites != null) {
            List<AudioBookFavorite> localFavorites = new ArrayList<AudioBookFavorite>();
            for (FavoriteSyncManager.FavoriteEntry entry : favorites) {
                AudioBookFavorite localFavorite = findFavorite(entry.id);

                if (localFavorite == null) {
                    localFavorite=new AudioBookFavorite();
                }
                localFavorite.id=entry.id;
                localFavorite.recentData=entry.time;
                localFavorite.operate=0;
                localFavorites.add(localFavorite);
            }
            AudioBookFavoriteManager.getInstance().insertAll(localFavorites);
        }
    }

    /**
     * Raises the stored count only when the remote count is higher. Local 10 against remote 12
     * sets the count to 12, isNew to 1 and updateTime to the item's updatedAt, and returns the
     * item; remote 10 or less changes nothing. Records with an empty name are skipped.
     * Soft-deleted records are not excluded.
     */
    private static ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> applyLocalFavoriteUpdates
            (ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> updateItems) {
        ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> thumbnailUpdates = new ArrayList<FavoriteUpdateResult.FavoriteUpdateItem>();

        if (updateItems != null) {
            List<AudioBookFavorite> updates = new ArrayList<AudioBookFavorite>();
            for (FavoriteUpdateResult.FavoriteUpdateItem updateItem : updateItems) {
                AudioBookFavorite favorite = AudioBookFavoriteManager.getInstance().getById(updateItem.id);
                if (favorite != null&& !TextUtils.isEmpty(favorite.name)) {
                    int localCount = favorite.episodeCount;
                    int remoteCount = updateItem.episodeCount;
                    if (localCount < remoteCount) {
                        favorite.episodeCount = remoteCount;
                        favorite.isNew = 1;
                        favorite.updateTime = updateItem.updatedAt;
                        favorite.recentData = PrefsHelper.getCurrentTimeSeconds();
                        updates.add(favorite);
                        thumbnailUpdates.add(updateItem);
                    }
                }
            }
            AudioBookFavoriteManager.getInstance().insertAll(updates);
        }

        return thumbnailUpdates;
    }

    /**
     * Fills in the descriptive fields from the server details and sets operate 0. On an existing
     * record, recentData and isNew are left as they were. All records are written in one insertAll
     * call, and a null array does nothing.
     */
    public static void saveFavoriteDetails(GetFavoriteDetailResult.FavoriteDetail[] details) {

        if (details != null) {
            List<AudioBookFavorite> localFavorites = new ArrayList<AudioBookFavorite>();
            for (GetFavoriteDetailResult.FavoriteDetail detail : details) {
                AudioBookFavorite localFavorite = findFavorite(detail.favoriteId);
                if (localFavorite == null) {
                    localFavorite=new AudioBookFavorite();
                }
                localFavorite.id = detail.favoriteId;
                localFavorite.name = detail.name;
                localFavorite.cover = detail.imgUrl;
                localFavorite.episodeCount=detail.episodesCount;
                localFavorite.status=detail.status;
                localFavorite.author=detail.author;
                localFavorite.operate= 0;
                localFavorites.add(localFavorite);
            }
            AudioBookFavoriteManager.getInstance().insertAll(localFavorites);
        }
    }

    /**
     * Refreshes only the time of an existing local record. operate is not changed, so a
     * soft-deleted record stays deleted.
     */
    private static void updateLocalFavoriteTime(ComicDetailResult.ComicDetail comic) {
        if (comic != null) {
            AudioBookFavorite favorite = AudioBookFavoriteManager.getInstance().getById( comic.comicId);
            if (favorite != null) {
                //update the recent date of the favorite
                favorite.recentData = PrefsHelper.getCurrentTimeSeconds();
                AudioBookFavoriteManager.getInstance().insert(favorite);
            }
        }
    }

    /**
     * Inserts a new book row with type 3 and operate 0, storing the author in the actor column. If
     * a row already exists, deleted or not, the method updates it instead, which also sets operate
     * back to 0.
     */
    private static void addOrUpdateBookFavorite(Context context, int bookId, String cover,
                                                String name, String author, int episodeCount) {

        if (!isBookFavorited(context, bookId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
            values.put("cover", cover);
            values.put("name", name);
            values.put("actor", author);
            values.put("episode_count", episodeCount);
            values.put("recent_date", PrefsHelper.getCurrentTimeSeconds());
            values.put("type", 3);
            values.put("operate", 0);
            resolver.insert(BookFavoriteProvider.CONTENT_URI, values);
        } else {
            updateBookFavorite(context, bookId, cover, name, author, episodeCount);
        }
    }

    /**
     * Reads every book row, one at a time, and compares it with the items that have the same id.
     * Rows whose stored count is 0 or less are skipped, so local 0 against remote 5 raises
     * nothing. The same ContentValues is reused, which is fine because each update puts the same
     * four keys again.
     */
    private static ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> applyBookUpdates(
            ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> updateItems) {
        ContentResolver resolver = SdkApplication.getInstance().getContentResolver();
        ContentValues values = new ContentValues(3);
        String[] projection = new String[] {
                "book_id", "episode_count"
        };
        ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> thumbnailUpdates =
                new ArrayList<FavoriteUpdateResult.FavoriteUpdateItem>();
        Cursor cursor = resolver.query(BookFavoriteProvider.CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0, size = cursor.getCount(); i < size; i++) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("book_id"));
                    int localCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"));
                    if (localCount > 0) {
                        for (FavoriteUpdateResult.FavoriteUpdateItem updateItem : updateItems) {
                            if (id == updateItem.id) {
                                int remoteCount = updateItem.episodeCount;
                                // Only a higher remote count is applied. For a row with count 8,
                                // an item with 10 writes 10 and is_new 1, and the break stops the
                                // search for that row. An item with 8 or less is passed over, and
                                // later items with the same id are still checked.
                                if (localCount < remoteCount) {
                                    values.put("episode_count", remoteCount);
                                    values.put("is_new", 1);
                                    values.put("updated_at", updateItem.updatedAt);
                                    values.put("recent_date",
                                            PrefsHelper.getCurrentTimeSeconds());
                                    resolver.update(BookFavoriteProvider.CONTENT_URI, values,
                                            "book_id=?",
                                            new String[] {
                                                    String.valueOf(id)
                                            });
                                    thumbnailUpdates.add(updateItem);
                                    break;
                                }
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return thumbnailUpdates;
    }

    /**
     * Inserts the book from a full detail, including its status and isNew flag. If a row already
     * exists, updateBookFavoriteDetail rewrites it.
     */
    private static void saveBookFavorite(Context context, ComicDetailResult.ComicDetail comic) {

        if (!isBookFavorited(context, comic.comicId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("book_id", comic.comicId);
            values.put("cover", comic.imgUrl);
            values.put("name", comic.title);
            values.put("actor", comic.author);
            values.put("episode_status", comic.status);
            values.put("is_new", comic.isNew);
            values.put("episode_count", comic.episodesCount);
            values.put("recent_date", PrefsHelper.getCurrentTimeSeconds());
            values.put("type", 3);
            values.put("operate", 0);
            resolver.insert(BookFavoriteProvider.CONTENT_URI, values);
        } else {
            updateBookFavoriteDetail(context, comic);
        }
    }

    /**
     * Checks again that the row exists, then rewrites its display fields and count. Setting
     * operate to 0 also brings back a row that was soft-deleted.
     */
    private static void updateBookFavorite(Context context, int bookId,
                                           String cover, String name, String author, int episodeCount) {

        if (isBookFavorited(context, bookId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("cover", cover);
            values.put("name", name);
            values.put("actor", author);
            values.put("episode_count", episodeCount);
            values.put("recent_date", PrefsHelper.getCurrentTimeSeconds());
            values.put("operate", 0);
            resolver.update(BookFavoriteProvider.CONTENT_URI, values,
                    "book_id=?", new String[] {
                            String.valueOf(bookId)
                    });
        }
    }

    /**
     * Comic insert using the id column. recent_date comes from PrefsHelper.getCurrentTimeSeconds,
     * and operate 0 marks the row active. If a row already exists, it is updated through
     * updateComicFavorite instead.
     */
    private static void addOrUpdateComicFavorite(Context context, int comicId,
                                                 int type, String cover, String name, String author, int episodeCount) {

        if (!isComicFavorited(context, comicId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("id", comicId);
            values.put("cover", cover);
            values.put("actor", author);
            values.put("episode_count",
                    episodeCount);
            values.put("name", name);
            long timestamp = System.currentTimeMillis() / 1000l;
            values.put("recent_date",
                    PrefsHelper.getCurrentTimeSeconds());
            values.put("operate",
                    0);
            resolver.insert(ComicFavoriteProvider.CONTENT_URI, values);
        } else {
            updateComicFavorite(context, comicId, type, cover, name, author, episodeCount);
        }
    }

    /**
     * Rewrites an existing book row from a full detail, including its status and isNew flag, and
     * sets operate back to 0.
     */
    private static void updateBookFavoriteDetail(Context context, ComicDetailResult.ComicDetail comic) {

        if (isBookFavorited(context, comic.comicId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("cover", comic.imgUrl);
            values.put("name", comic.title);
            values.put("actor", comic.author);
            values.put("episode_status", comic.status);
            values.put("is_new", comic.isNew);
            values.put("episode_count", comic.episodesCount);
            long timestamp = System.currentTimeMillis() / 1000l;
            values.put("recent_date", PrefsHelper.getCurrentTimeSeconds());
            values.put("operate", 0);
            resolver.update(BookFavoriteProvider.CONTENT_URI, values, "book_id=?",
                    new String[]{String.valueOf(comic.comicId)});
        }
    }

    /**
     * Comic insert from a full detail. It stores the status, but unlike the book version it does
     * not copy isNew into the row.
     */
    private static void saveComicFavorite(Context context, ComicDetailResult.ComicDetail comic) {

        if (!isComicFavorited(context, comic.comicId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("id", comic.comicId);
            values.put("cover", comic.imgUrl);
            values.put("actor", comic.author);
            values.put("episode_count", comic.episodesCount);
            values.put("episode_status", comic.status);
            values.put("name", comic.title);
            values.put("recent_date",
                    PrefsHelper.getCurrentTimeSeconds());
            values.put("operate",
                    0);
            resolver.insert(ComicFavoriteProvider.CONTENT_URI, values);
        } else {
            updateComicFavoriteDetail(context, comic);
        }
    }

    /**
     * Moves only recent_date. operate is not touched, so a soft-deleted row gets a new time but
     * stays deleted.
     */
    private static void touchBookFavorite(Context context, int bookId) {
        if (isBookFavorited(context, bookId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(2);
            values.put("recent_date", PrefsHelper.getCurrentTimeSeconds());
            resolver.update(BookFavoriteProvider.CONTENT_URI, values,
                    "book_id=?", new String[]{String.valueOf(bookId)});
        }
    }

    /**
     * Types 1 to 3 store a comic, video or book. Any other type stores nothing, but the mission
     * report and event are still sent for the id.
     */
    public static void saveFavorite(Activity context, int id, int type, String cover,
                                    String name, String author, int episodeCount) {

        switch (type) {
            case 1:
                addOrUpdateComicFavorite(context, id, type, cover, name, author, episodeCount);
                break;
            case 2:
                addOrUpdateVideoFavorite(id, type, cover, name, author, episodeCount);
                break;
            case 3:
                addOrUpdateBookFavorite(context, id, cover, name, author, episodeCount);
                break;
            default:
                break;
        }
        MissionReporter.reportShareMission(context);
        EventSender.sendEvent7(context, id);
    }

    /**
     * Loops over the items and, for each one, rewinds the cursor with moveToFirst and scans the
     * rows. With 3 items and 20 rows, that means up to 60 row reads. The update also copies
     * payStatus into pay_status, and the break stops scanning rows once an item has been applied.
     */
    private static ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> applyComicUpdates(
            ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> updateItems) {
        ContentResolver resolver = SdkApplication.getInstance().getContentResolver();
        ContentValues values = new ContentValues(4);
        StringBuilder builder = new StringBuilder(2);
        builder.append("id").append("=?");
        ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> thumbnailUpdates =
                new ArrayList<FavoriteUpdateResult.FavoriteUpdateItem>();
        Cursor cursor = resolver.query(ComicFavoriteProvider.CONTENT_URI, new String[] {
                "episode_count", "id"
        }, null, null, null);
        if (cursor != null) {
            for (FavoriteUpdateResult.FavoriteUpdateItem updateItem : updateItems) {
                cursor.moveToFirst();
                for (int i = 0, size = cursor.getCount(); i < size; i++) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    if (updateItem.id == id) {
                        int localCount = cursor.getInt(cursor
                                .getColumnIndexOrThrow("episode_count"));
                        // Rows with a stored count of 0 are never flagged. For local 4 and remote
                        // 6, the count becomes 6 and is_new becomes 1; for remote 4 or lower,
                        // nothing is written.
                        if (localCount > 0 && updateItem.episodeCount > localCount) {
                            values.put("is_new",
                                    1);
                            values.put("pay_status", updateItem.payStatus);
                            values.put("episode_count", updateItem.episodeCount);
                            values.put("updated_at", updateItem.updatedAt);
                            values.put("recent_date",
                                    PrefsHelper.getCurrentTimeSeconds());
                            resolver.update(ComicFavoriteProvider.CONTENT_URI, values,
                                    builder.toString(), new String[] {
                                            String.valueOf(updateItem.id)
                                    });
                            thumbnailUpdates.add(updateItem);
                            break;
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return thumbnailUpdates;
    }

    /**
     * Saves the item in its own store and reports a different mission for each kind. The final
     * event reads comic.comicId whichever branch ran, so comic must not be null, and the event is
     * sent even when no check matched.
     */
    public static void addFavorite(Activity context, ComicDetailResult.ComicDetail comic) {

        if (PrefsHelper.isVideo(comic)) {
            saveVideoFavorite(comic);
            MissionReporter.reportReadMission(context);
        } else if (PrefsHelper.isComic(comic)) {
            saveComicFavorite(context, comic);
            MissionReporter.reportSignInMission(context);
        } else if (PrefsHelper.isBook(comic)) {
            saveBookFavorite(context, comic);
            MissionReporter.reportShareMission(context);
        } else if (PrefsHelper.isAudioBook(comic)) {
            addLocalFavorite(comic);
            MissionReporter.reportLaunchMission(context);
        }
        EventSender.sendEvent7(context, comic.comicId);
    }

    /**
     * Rewrites an existing comic row's display fields and count. Setting operate to 0 also brings
     * back a row that was soft-deleted.
     */
    private static void updateComicFavorite(Context context, int comicId,
                                            int type, String cover, String name, String author, int episodeCount) {

        if (isComicFavorited(context, comicId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("cover", cover);
            values.put("actor", author);
            values.put("episode_count",
                    episodeCount);
            values.put("name", name);
            long timestamp = System.currentTimeMillis() / 1000l;
            values.put("recent_date",
                    PrefsHelper.getCurrentTimeSeconds());
            values.put("operate",
                    0);
            resolver.update(ComicFavoriteProvider.CONTENT_URI, values,
                    "id=?",
                    new String[] {
                            String.valueOf(comicId)
                    });
        }
    }

    /**
     * Maps the shared arguments onto the video columns: cover goes to image_url, name to title and
     * episodeCount to episode_num. The type argument goes into is_video. No video_id is written
     * here; saveVideoFavorite does write one.
     */
    private static void addOrUpdateVideoFavorite(int videoId, int type,
                                                 String cover, String name, String author, int episodeCount) {

        if (!isVideoFavorited(videoId)) {
            ContentValues values = new ContentValues();
            values.put("id", videoId);
            values.put("image_url", cover);
            values.put("title", name);
            values.put("author", author);
            values.put("episode_num", episodeCount);
            long timestamp = System.currentTimeMillis() / 1000l;
            values.put("time_stamp", PrefsHelper.getCurrentTimeSeconds());
            values.put("is_video", type);
            values.put("operate", 0);
            VideoDataProvider.insertRow(0, values);
        } else {
            updateVideoFavorite(videoId, type, cover, name, author, episodeCount);
        }
    }

    /**
     * Rewrites an existing comic row from a full detail and sets operate back to 0.
     */
    private static void updateComicFavoriteDetail(Context context, ComicDetailResult.ComicDetail comic) {
        if (isComicFavorited(context, comic.comicId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("cover", comic.imgUrl);
            values.put("actor", comic.author);
            values.put("episode_count", comic.episodesCount);
            values.put("episode_status", comic.status);
            values.put("name", comic.title);
            values.put("recent_date", PrefsHelper.getCurrentTimeSeconds());
            values.put("operate", 0);
            resolver.update(ComicFavoriteProvider.CONTENT_URI, values,
                    "id=?", new String[]{String.valueOf(comic.comicId)});
        }
    }

    /**
     * Video insert from a full detail. It writes both id (the favorite's comicId) and video_id,
     * plus the detail type in is_video. If a row already exists, updateVideoFavoriteDetail
     * rewrites it.
     */
    private static void saveVideoFavorite(ComicDetailResult.ComicDetail comic) {
        if (!isVideoFavorited(comic.comicId)) {
            ContentValues values = new ContentValues();
            values.put("id", comic.comicId);
            values.put("video_id", comic.videoId);
            values.put("image_url", comic.imgUrl);
            values.put("title", comic.title);
            values.put("author", comic.author);
            values.put("episode_num", comic.episodesCount);
            long timestamp = System.currentTimeMillis() / 1000l;
            values.put("time_stamp", PrefsHelper.getCurrentTimeSeconds());
            values.put("is_video", comic.type);
            values.put("episode_status", comic.status);
            values.put("operate", 0);
            VideoDataProvider.insertRow(0, values);
        } else {
            updateVideoFavoriteDetail(comic);
        }
    }

    /**
     * Moves only recent_date on an existing comic row and leaves operate as it is.
     */
    private static void touchComicFavorite(Context context, int comicId) {
        if (isComicFavorited(context, comicId)) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(2);
            values.put("recent_date", PrefsHelper.getCurrentTimeSeconds());
            resolver.update(ComicFavoriteProvider.CONTENT_URI, values,
                    "id=?", new String[] {
                            String.valueOf(comicId)
                    });
        }
    }

    /**
     * Updates the time of the item in its own store without changing operate, so a touched item
     * that was removed stays removed.
     */
    public static void touchFavorite(Context context, ComicDetailResult.ComicDetail comic) {
        if (PrefsHelper.isVideo(comic)) {
            touchVideoFavorite(comic.comicId);
        } else if (PrefsHelper.isComic(comic)) {
            touchComicFavorite(context, comic.comicId);
        } else if (PrefsHelper.isBook(comic)) {
            touchBookFavorite(context, comic.comicId);
        } else if (PrefsHelper.isAudioBook(comic)) {
            updateLocalFavoriteTime(comic);
        }
    }

    /**
     * Sends the local favorites to the cloud once, after a batch of them has been added.
     */
    public static void refresh() {
        FavoriteSyncManager.startSync();
    }

    /**
     * Calls each provider's clear with true and wipes the whole local store, whatever the records'
     * operate values. What the flag means is up to each provider.
     */
    public static void enableFavoriteSync() {
        ComicFavoriteProvider.clearFavorites(true);
        VideoDataProvider.deleteFavorites(true);
        BookFavoriteProvider.clearFavorites(true);
        clearLocalFavorites();
    }

    /**
     * Video form of the update step. It reads episode_num and compares it with the item's
     * episodeNum rather than episodeCount, and sets has_new. An empty cursor makes the loop run
     * zero times.
     */
    private static ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> applyVideoUpdates(
            ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> updateItems) {
        ContentValues values = new ContentValues(3);
        String[] Projection = new String[] {
                "episode_num", "id"
        };
        ArrayList<FavoriteUpdateResult.FavoriteUpdateItem> thumbnailUpdates =
                new ArrayList<FavoriteUpdateResult.FavoriteUpdateItem>();
        Cursor cursor = VideoDataProvider.queryTable(0,
                Projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            for (int i = 0, size = cursor.getCount(); i < size; i++) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                int localCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_num"));
                if (localCount > 0) {
                    for (FavoriteUpdateResult.FavoriteUpdateItem updateItem : updateItems) {
                        // Stops at the first item with the same id whose count is higher. A row
                        // with 3 episodes and an item with 5 writes 5 and has_new 1.
                        if (updateItem.id == id && updateItem.episodeNum > localCount) {
                            values.put("has_new", 1);
                            values.put("episode_num", updateItem.episodeNum);
                            values.put("updated_at", updateItem.updatedAt);
                            values.put("time_stamp",
                                    PrefsHelper.getCurrentTimeSeconds());
                            VideoDataProvider.updateTable(0, values,
                                    "id=?",
                                    new String[] {
                                            String.valueOf(id)
                                    });
                            thumbnailUpdates.add(updateItem);
                            break;
                        }
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        return thumbnailUpdates;
    }

    /**
     * Calls each provider's clear with false. On the local side it removes only records with
     * operate -1 and keeps active favorites.
     */
    public static void disableFavoriteSync() {
        ComicFavoriteProvider.clearFavorites(false);
        VideoDataProvider.deleteFavorites(false);
        BookFavoriteProvider.clearFavorites(false);
        purgeDeletedFavorites();
    }

    /**
     * Rewrites an existing video row and stores the type in is_video. Setting operate to 0 also
     * brings back a row that was soft-deleted.
     */
    private static void updateVideoFavorite(int videoId, int type,
                                            String cover, String name, String author, int episodeCount) {
        if (isVideoFavorited(videoId)) {
            ContentValues values = new ContentValues();
            values.put("image_url", cover);
            values.put("title", name);
            values.put("author", author);
            values.put("episode_num", episodeCount);
            long timestamp = System.currentTimeMillis() / 1000l;
            values.put("time_stamp", PrefsHelper.getCurrentTimeSeconds());
            values.put("is_video", type);
            values.put("operate", 0);
            VideoDataProvider.updateTable(0, values,
                    "id=?", new String[] {
                            String.valueOf(videoId)
                    });
        }
    }

    /**
     * Deletes every local record, active and soft-deleted alike.
     */
    public static void clearLocalFavorites(){
        AudioBookFavoriteManager.getInstance().clearAll();
    }

    /**
     * Rewrites an existing video row from a full detail, including video_id and status, and sets
     * operate back to 0.
     */
    private static void updateVideoFavoriteDetail(ComicDetailResult.ComicDetail comic) {
        if (isVideoFavorited(comic.comicId)) {
            ContentValues values = new ContentValues();
            values.put("video_id", comic.videoId);
            values.put("image_url", comic.imgUrl);
            values.put("title", comic.title);
            values.put("author", comic.author);
            values.put("episode_num", comic.episodesCount);
            long timestamp = System.currentTimeMillis() / 1000l;
            values.put("time_stamp", PrefsHelper.getCurrentTimeSeconds());
            values.put("is_video", comic.type);
            values.put("episode_status", comic.status);
            values.put("operate", 0);
            VideoDataProvider.updateTable(0, values,
                    "id=?", new String[]{String.valueOf(comic.comicId)});
        }
    }

    /**
     * FavoriteSyncManager calls this for ids the server has no details for: like the other
     * types, they are removed, so the detail loop does not ask for them again.
     */
    public static void addFavoriteIds(String[] ids){
        // Each id must be numeric text. A value such as "abc" makes Integer.parseInt throw before
        // deleteAll runs, so nothing in the batch is deleted. The records passed to deleteAll are
        // built from the id alone.
        if(ids!=null && ids.length!=0){
            List<AudioBookFavorite> list=new ArrayList<AudioBookFavorite>();
            for(String id:ids){
                list.add(new AudioBookFavorite(Integer.parseInt(id)));
            }
            AudioBookFavoriteManager.getInstance().deleteAll(list);
        }
    }

    /**
     * Moves only time_stamp on an existing video row and leaves operate as it is.
     */
    private static void touchVideoFavorite(int videoId) {
        if (isVideoFavorited(videoId)) {
            ContentValues values = new ContentValues(2);
            values.put("time_stamp", PrefsHelper.getCurrentTimeSeconds());
            VideoDataProvider.updateTable(0, values,
                    "id=?", new String[] { String.valueOf(videoId) });
        }
    }

    /**
     * Hard-deletes local records with operate -1, the ones that markLocalFavoritesDeleted and
     * removeLocalFavorite only marked.
     */
    public static void purgeDeletedFavorites() {
        AudioBookFavoriteManager.getInstance().deleteByOperate(-1);
    }

    /**
     * Synchronized on the class, so checking and setting the last request time happens as one
     * step. True means a task was queued. After a request at 0 s, a call at 4 s or at exactly 10 s
     * returns false, because the test is strict, and a call at 10.001 s goes through. The time is
     * recorded before the task runs, so a failed fetch still holds off requests for 10 seconds.
     */
    public static synchronized boolean requestFavoriteIds(Context context, EventBus eventBus) {
        long time = System.currentTimeMillis();
        // at most one request every 10 seconds
        if (time - lastIdsRequestTime > 10 * 1000) {
            lastIdsRequestTime = time;
            TaskRunner.execute("get_favorite_ids",
                    new GetFavoriteIdsTask(context, eventBus));
            return true;
        }

        return false;
    }

    /**
     * Background task that builds the comma-joined id string and passes it, with the caller's
     * EventBus, to HttpApi.fetchFavoriteUpdates.
     */
    private static class GetFavoriteIdsTask extends BackgroundTask {

        private static final String LOG_TAG = ComicLog.buildTag("GetFavoriteIdsTask");

        private Context context;
        private EventBus eventBus;

        GetFavoriteIdsTask(Context context, EventBus eventBus) {
            this.context = context;
            this.eventBus = eventBus;
        }

        @Override
        protected void doInBackground() {
            ComicLog.logSilent(LOG_TAG, "GetFavoriteIdsTask work: ");

            // All four store queries run here, on the background task, instead of on the caller's
            // thread.
            String ids = collectFavoriteIds(context);

            HttpApi.fetchFavoriteUpdates(eventBus, ids);
        }
    }

    public static void migrateDownloadsToFavorites() {

        // Runs only while the merged flag in PrefsHelper is false. The flag is set only after all
        // three inserts have run, so a migration cut short is started again on a later call.
        if (!downloadMigrationRunning && !PrefsHelper.isFavoriteDataMerged()) {
            downloadMigrationRunning = true;
            TaskRunner.execute(new BackgroundTask() {
                @Override
                protected void doInBackground() {
                    ArrayList<DownloadDetailInfo> downloadList = DownloadDetailProvider.queryAll();
                    ArrayList<ComicDetailResult.ComicDetail> comicDownloads = new ArrayList<ComicDetailResult.ComicDetail>();
                    ArrayList<ComicDetailResult.ComicDetail> bookDownloads = new ArrayList<ComicDetailResult.ComicDetail>();
                    ArrayList<AudioBookFavorite> localDownloads = new ArrayList<AudioBookFavorite>();
                    for (DownloadDetailInfo downloadInfo : downloadList) {
                        final int type = downloadInfo.type;
                        // Types 1, 3 and 4 are copied to comics, books and local records. Type 2
                        // and any other type are skipped.
                        switch (type) {
                            case 1:
                                comicDownloads.add(toComicDetail(downloadInfo));
                                break;
                            case 3:
                                bookDownloads.add(toComicDetail(downloadInfo));
                                break;
                            case 4:
                                localDownloads.add(toFavorite(downloadInfo));
                                break;
                            default:
                                // Here continue simply moves on to the next download, since
                                // nothing follows the switch in the loop.
                                continue;
                        }
                    }

                    // Each kind goes to its own store in one batch call: comics through
                    // addMissingDetails, books through insertFavorites and local records through
                    // insertAll.
                    ComicFavoriteProvider.addMissingDetails(comicDownloads);
                    BookFavoriteProvider.insertFavorites(bookDownloads);
                    AudioBookFavoriteManager.getInstance().insertAll(localDownloads);
                    downloadMigrationRunning = false;
                    PrefsHelper.setFavoriteDataMerged(true);
                }

                // Copies the download's fields into a ComicDetail. The download timestamp is
                // divided by 1000, so 12,345,678 becomes 12,345.
                private ComicDetailResult.ComicDetail toComicDetail(DownloadDetailInfo info) {
                    ComicDetailResult.ComicDetail comic = new ComicDetailResult.ComicDetail();
                    comic.comicId = info.comicId;
                    comic.imgUrl = info.imageUrl;
                    comic.author = info.author;
                    comic.episodesCount = info.episodeCount;
                    comic.status = info.status;
                    comic.title = info.title;
                    comic.recentDate = (info.timestamp / 1000l);
                    return comic;
                }

                // Builds an active local record (operate 0) with isNew and updateTime set to 0.
                // recentData is the download timestamp divided by 1000.
                private AudioBookFavorite toFavorite(DownloadDetailInfo info) {
                    AudioBookFavorite localFavorite=new AudioBookFavorite();
                    localFavorite.id=info.comicId;
                    localFavorite.cover=info.imageUrl;
                    localFavorite.name=info.title;
                    localFavorite.author=info.author;
                    localFavorite.status=info.status;
                    localFavorite.episodeCount=info.episodeCount;
                    localFavorite.isNew=0;
                    localFavorite.operate=0;
                    localFavorite.recentData=info.timestamp / 1000l;
                    localFavorite.updateTime=0;
                    return localFavorite;
                }

            });
        }
    }

    /**
     * Joins the ids of active local records, each followed by a comma, so ids 3 and 8 give "3,8,".
     * No records, or a null list, give an empty string.
     */
    private static String joinLocalFavoriteIds() {
        List<AudioBookFavorite> favorites = getFavorites();
        StringBuilder builder=new StringBuilder();
        if (favorites != null) {
            for (AudioBookFavorite favorite : favorites) {
                builder.append(favorite.id).append(",");
            }
        }
        return builder.toString();
    }
    /**
     * Returns only records with operate 0, so soft-deleted records are left out of the count and
     * the joined ids.
     */
    public static List<AudioBookFavorite> getFavorites(){
        return  AudioBookFavoriteManager.getInstance().getByOperate(0);
    }


    /**
     * A null projection returns every column, but only book_id is read. No selection is passed, so
     * soft-deleted rows are joined as well. No rows give an empty string.
     */
    private static String joinBookFavoriteIds(Context context) {
        String ids = "";
        Cursor cursor = context.getContentResolver().query(BookFavoriteProvider.CONTENT_URI,
                null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                StringBuilder builder = new StringBuilder();
                for (int i = 0, size = cursor.getCount(); i < size; i++) {
                    final int id = cursor.getInt(cursor
                            .getColumnIndexOrThrow("book_id"));
                    builder.append(id).append(",");
                    cursor.moveToNext();
                }
                ids = builder.toString();
            }
            cursor.close();
        }

        return ids;
    }

    /**
     * Joins every comic row id with a trailing comma. operate is not filtered here, and no rows
     * give an empty string.
     */
    private static String joinComicFavoriteIds(Context context) {
        String ids = "";

        Cursor cursor = context.getContentResolver().query(
                ComicFavoriteProvider.CONTENT_URI, comicIdColumns, null, null, null);
        if (cursor != null) {
            final int size = cursor.getCount();
            if (size > 0) {
                cursor.moveToFirst();
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    final int id = cursor.getInt(cursor.getColumnIndexOrThrow(
                            "id"));
                    builder.append(id).append(",");
                    cursor.moveToNext();
                }
                ids = builder.toString();
            }
            cursor.close();
        }

        return ids;
    }

    /**
     * Every id ends with a comma, so the four parts join with no separator: comics 1 and 2 plus
     * book 9 give "1,2,9,". The ids are not tagged by kind, so the same number can appear more
     * than once.
     */
    public static String collectFavoriteIds(Context context) {

        return joinComicFavoriteIds(context) + joinVideoFavoriteIds()
                + joinBookFavoriteIds(context)+joinLocalFavoriteIds();
    }

    /**
     * Joins every id in video table 0 with a trailing comma. operate is not filtered here, and no
     * rows give an empty string.
     */
    private static String joinVideoFavoriteIds() {
        String ids = "";

        Cursor cursor = VideoDataProvider.queryTable(0,
                videoIdColumns, null, null, null);
        if (cursor != null) {
            final int size = cursor.getCount();
            if (size > 0) {
                cursor.moveToFirst();
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    final int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    builder.append(id).append(",");
                    cursor.moveToNext();
                }
                ids = builder.toString();
            }
            cursor.close();
        }

        return ids;
    }
}
