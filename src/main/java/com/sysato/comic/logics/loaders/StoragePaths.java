/*
 * Runs queries against the app's content providers for favorites, histories, new-item flags,
 * system messages and search records, and hands each result to a caller-supplied callback. A
 * caller passes a numeric loader id to startLoader. onCreateLoader uses that id to pick one of the
 * private CursorLoader factories, each of which fixes a provider URI, a projection from the static
 * column arrays, a selection and a sort order. When the cursor arrives, onLoadFinished uses the
 * same id to choose a deliver method, which turns the rows into model objects, a count or a flag.
 * countUnread is separate: it sums four FavoriteManager counts on a background thread.
 */
package com.sysato.comic.logics.loaders;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.sysato.comic.db.BookFavoriteProvider;
import com.sysato.comic.db.BookHistoryProvider;
import com.sysato.comic.db.ComicFavoriteProvider;
import com.sysato.comic.db.ComicHistoryProvider;
import com.sysato.comic.db.SearchRecordProvider;
import com.sysato.comic.db.SystemMessageProvider;
import com.sysato.comic.db.VideoDataProvider;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.NoticeResult;

import java.util.ArrayList;
import java.util.List;

public class StoragePaths {
    /**
     * Receives whatever the chosen loader produces, typed as Object, so the caller must cast by
     * loader id. 1010, 1011, 1012 and 1200 give an Integer row count. 1000 gives a Boolean. 1001,
     * 1002, 1003, 1300, 1301 and 1302 give a List of ComicDetail. 1201 gives a List of NoticeItem.
     * 1005 gives a String array.
     */
    public interface ResultCallback {
        void onResult(Object result);
    }

    /**
     * Used by comicFavoriteNewLoader and comicFavoriteDetailLoader, whose callers only look at the
     * row count, so a single column is enough.
     */
    private static final String[] idOnlyColumns = {"id"};

    /**
     * Each name here is read back by deliverComicFavorites through getColumnIndexOrThrow, so
     * dropping one makes delivery throw IllegalArgumentException at runtime.
     */
    private static final String[] comicFavoriteColumns = {
        "id",
        "actor",
        "cover",
        "episode_count",
        "name",
        "is_new",
        "episode_status",
        "operate",
    };

    /**
     * Only the keyword text is needed; deliverSearchKeyWords reads nothing else.
     */
    private static final String[] searchKeyWordColumns = {
        "key_word",
    };
    private static final String[] systemMessageIdColumns = {
        "id",
    };

    private static final String[] videoIdColumns = {
        "id",
    };

    /**
     * Book rows are keyed by book_id rather than id, unlike the comic and video tables.
     */
    private static final String[] bookIdColumns = {
        "book_id",
    };

    /**
     * Video favorites name their fields differently from comics: title, author, image_url,
     * episode_num and has_new. deliverVideoFavorites maps these onto the same ComicDetail fields
     * the comic delivery fills.
     */
    private static final String[] videoDataColumns = {
        "id",
        "author",
        "title",
        "image_url",
        "episode_num",
        "has_new",
        "episode_status",
    };

    private static final String[] bookFavoriteColumns = {
        "book_id",
        "actor",
        "cover",
        "episode_count",
        "episode_status",
        "name",
        "is_new",
    };

    /**
     * Must keep every column deliverComicHistory reads, including last_page, last_episode and
     * last_natural_episode for resuming reading.
     */
    private static final String[] comicHistoryColumns = {
        "id",
        "name",
        "actor",
        "episode_count",
        "status",
        "cover",
        "last_page",
        "last_episode",
        "last_natural_episode",
        "status"
    };

    /**
     * deliverVideoHistory reads all of these, most through getColumnIndex rather than
     * getColumnIndexOrThrow.
     */
    private static final String[] videoHistoryColumns = {
        "comic_id",
        "video_episode_id",
        "video_episode_count",
        "author",
        "video_id",
        "image_url",
        "title",
        "episode_index",
        "episode_title",
        "last_position",
        "last_path_index",
        "last_sub_position",
        "episode_status",
    };

    /**
     * Uses book_id as the key and carries the same resume columns as the comic history projection.
     */
    private static final String[] bookHistoryColumns = {
        "book_id",
        "cover",
        "name",
        "status",
        "actor",
        "last_episode",
        "last_page",
        "episode_count",
        "last_natural_episode",
        "status",
    };

    /**
     * deliverNotices reads every column listed here.
     */
    private static final String[] systemMessageColumns = {
        "id",
        "title",
        "content",
        "url",
        "create_time",
        "is_new",
    };

    /**
     * Delivers one Integer, the sum of new-item counts for comic, video and book favorites plus
     * FavoriteManager.countNewFavorites. The callback runs on the thread that handles
     * onPostExecute, normally the main thread.
     */
    public static void countUnread(final Context context, final ResultCallback callback) {
        new AsyncTask<Context, Void, Integer>() {
            @Override
            protected Integer doInBackground(Context... context) {
                // All four counts are taken inside doInBackground, so provider queries stay off
                // the UI thread. Only the first three of the four calls are given the Context. If
                // the counts were 2, 0, 1 and 3, the callback would receive 6.
                return FavoriteManager.countNewComicFavorites(context[0])
                        + FavoriteManager.countNewVideoFavorites()
                        + FavoriteManager.countNewBookFavorites(context[0])
                        + FavoriteManager.countNewFavorites(context[0]);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The callback is invoked directly with the boxed total. Unlike the loader path,
                // there is no null check on callback here.
                callback.onResult(result);
            }
        }.execute(context);
    }

    /**
     * Starts a fresh one-shot query for loaderId and reports the converted result through
     * callback. Ids not listed in either switch produce no loader. The args Bundle is only read
     * for id 1000, where it must carry "detail_id".
     */
    public static void startLoader(final Activity activity, final int loaderId, Bundle args, final ResultCallback callback) {
        activity.getLoaderManager().destroyLoader(loaderId); //force destroying, making it possible to restart the loader each time
        // restartLoader supplies callbacks that capture activity, loaderId and callback. forceLoad
        // on the returned loader then starts the query at once, instead of waiting for the loader
        // to be started by the LoaderManager.
        activity.getLoaderManager().restartLoader(loaderId, args,
                new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        // Dispatches on the id handed in by the LoaderManager. This is the same
                        // value as loaderId, because the loader was just created under that id.
                        switch (id) {
                            // The 10xx ids with a final 1 or 2 in the tens place (1010, 1011,
                            // 1012) query only the rows flagged new. Their results are counted,
                            // not mapped.
                            case 1010:
                                return comicFavoriteNewLoader(activity);

                            case 1001:
                                return comicFavoriteLoader(activity);

                            case 1002:
                                return videoFavoriteLoader(activity);

                            case 1003:
                                return bookFavoriteLoader(activity);


                            // Checks whether one comic is among the favorites, with the id taken
                            // from args.
                            case 1000:
                                return comicFavoriteDetailLoader(activity, args);

                            case 1300:
                                return comicHistoryLoader(activity);

                            case 1301:
                                return videoHistoryLoader(activity);

                            case 1302:
                                return bookHistoryLoader(activity);


                            case 1011:
                                return videoNewLoader(activity);

                            case 1012:
                                return bookNewLoader(activity);


                            case 1201:
                                return systemMessageLoader(activity);

                            case 1200:
                                return systemMessageNewLoader(activity);

                            case 1005:
                                return searchRecordLoader(activity);
                        }
                        // Returned for any id not handled above, so an unknown id yields no loader
                        // to run.
                        return null;
                    }

                    @Override
                    public void onLoadFinished(final Loader<Cursor> loader, Cursor data) {
                        // A null cursor or a null callback ends here with nothing delivered.
                        // Because of this check, the deliver methods below can rely on both being
                        // present.
                        if (data == null || callback == null) {
                            return;
                        }
                        // Dispatches on the captured loaderId rather than loader.getId(); the two
                        // match because each call builds its own callbacks.
                        switch (loaderId) {
                            case 1010:
                            case 1011:
                            case 1012:
                                deliverCount(callback, data);
                                break;

                            case 1000:
                                // Delivers Boolean true if at least one favorite row matched the
                                // requested id. For example, 1 row gives true and 0 rows give
                                // false.
                                callback.onResult(data.getCount() > 0);
                                break;

                            case 1001:
                                deliverComicFavorites(callback, data);
                                break;

                            case 1300:
                                deliverComicHistory(callback, data);
                                break;

                            case 1301:
                                deliverVideoHistory(callback, data);
                                break;

                            case 1002:
                                deliverVideoFavorites(callback, data);
                                break;

                            case 1003:
                                deliverBookFavorites(callback, data);
                                break;

                            case 1302:
                                deliverBookHistory(callback, data);
                                break;


                            case 1201:
                                deliverNotices(callback, data);
                                break;

                            // The new-notice loader also delivers only a count. It shares
                            // deliverCount with the three new-favorite ids above.
                            case 1200:
                                deliverCount(callback, data);
                                break;

                            case 1005:
                                deliverSearchKeyWords(callback, data);
                                break;
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                    }
                })
                .forceLoad();
    }

    /**
     * Selects the comic favorites with is_new=1. Only the row count is used, through deliverCount
     * for id 1010.
     */
    private static CursorLoader comicFavoriteNewLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                ComicFavoriteProvider.CONTENT_URI,
                idOnlyColumns,
                "is_new=1",
                null,
                null
        );
    }

    /**
     * New videos are flagged by has_new rather than is_new, and are looked up in the same video
     * cloud table that videoFavoriteLoader reads.
     */
    private static CursorLoader videoNewLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                VideoDataProvider.videoCloudUri,
                videoIdColumns,
                "has_new=1",
                null,
                null
        );
    }

    /**
     * Counts book favorites flagged is_new=1, returning only book_id per row.
     */
    private static CursorLoader bookNewLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                BookFavoriteProvider.CONTENT_URI,
                bookIdColumns,
                "is_new=1",
                null,
                null
        );
    }

    /**
     * Excludes rows without a name and rows whose operate is -1. Sorts by recent_date, then
     * updated_at, newest first.
     */
    private static CursorLoader comicFavoriteLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                ComicFavoriteProvider.CONTENT_URI,
                comicFavoriteColumns,
                "name IS NOT NULL AND operate != -1 ", // filter
                null,           // filter args
                "recent_date DESC, updated_at DESC"
        );
    }

    /**
     * Returns every search record, newest first. deliverSearchKeyWords then keeps at most the
     * first 8.
     */
    private static CursorLoader searchRecordLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                SearchRecordProvider.contentUri,
                searchKeyWordColumns,
                null, // filter
                null,           // filter args
                "recent_date DESC"
        );
    }


    /**
     * Only rows with history_status=0 are listed, newest recent_date first.
     */
    private static Loader<Cursor> bookHistoryLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                BookHistoryProvider.bookHistoryUri,
                bookHistoryColumns,
                "history_status=0",
                null,
                "recent_date DESC"
        );
    }

    private static CursorLoader bookFavoriteLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                BookFavoriteProvider.CONTENT_URI,
                bookFavoriteColumns,
                "name IS NOT NULL AND operate != -1 ", // filter
                null,           // filter args
                "recent_date DESC, updated_at DESC"
        );
    }

    /**
     * Same filtering and ordering as the book history, applied to the comic history provider.
     */
    private static Loader<Cursor> comicHistoryLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                ComicHistoryProvider.comicHistoryUri,
                comicHistoryColumns,
                "history_status=0",
                null,
                "recent_date DESC"
        );
    }

    /**
     * Video play records are ordered by last_play_date instead of recent_date, and are filtered on
     * history_status=0 like the other histories.
     */
    private static Loader<Cursor> videoHistoryLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                VideoDataProvider.playRecordUri,
                videoHistoryColumns,
                "history_status=0",
                null,
                "last_play_date DESC"
        );
    }

    /**
     * Filters on title rather than name, because that is the video table's title column. Orders by
     * time_stamp, then updated_at, newest first.
     */
    private static CursorLoader videoFavoriteLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                VideoDataProvider.videoCloudUri,
                videoDataColumns,
                "title IS NOT NULL AND operate != -1 ", // filter
                null,           // filter args
                "time_stamp DESC, updated_at DESC"
        );
    }

    /**
     * The selection is built by string concatenation from an int, so it is always a plain number.
     * A Bundle without "detail_id" gives "id=-1".
     */
    private static CursorLoader comicFavoriteDetailLoader(final Activity activity, Bundle args) {
        return new CursorLoader(
                activity,
                ComicFavoriteProvider.CONTENT_URI,
                idOnlyColumns,
                "id=" + args.getInt("detail_id", -1),
                null,
                null);
    }

    /**
     * Lists every message whose is_new is not -1, newest create_time first.
     */
    private static CursorLoader systemMessageLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                SystemMessageProvider.CONTENT_URI,
                systemMessageColumns,
                "is_new<>-1",
                null,
                "create_time DESC"
        );
    }

    /**
     * Selects only messages flagged is_new=1; the result is reduced to a row count for id 1200.
     */
    private static CursorLoader systemMessageNewLoader(final Activity activity) {
        return new CursorLoader(
                activity,
                SystemMessageProvider.CONTENT_URI,
                systemMessageIdColumns,
                "is_new=1",
                null,
                null
        );
    }

    /**
     * Turns each favorite comic row into a ComicDetail with type 1, in cursor order. With zero
     * rows it delivers an empty list. The cursor is closed in finally after the callback returns,
     * even if a column lookup throws.
     */
    private static void deliverComicFavorites(final ResultCallback callback, final Cursor data) {
        try {
            int count = data.getCount();
            // Presizing to count means the list is created at exactly the row count.
            List<ComicDetailResult.ComicDetail> list = new ArrayList<>(count);

            if (count > 0) {
                data.moveToFirst();
                // The loop is bounded by getCount and steps with moveToNext, so each row is
                // visited once starting from the first.
                for (int i = 0; i < count; i++, data.moveToNext()) {
                    ComicDetailResult.ComicDetail result = new ComicDetailResult.ComicDetail();
                    result.comicId = data.getInt(data.getColumnIndexOrThrow("id"));
                    result.episodesCount = data.getInt(data.getColumnIndexOrThrow("episode_count"));
                    result.imgUrl = data.getString(data.getColumnIndexOrThrow("cover"));
                    result.status = data.getInt(data.getColumnIndexOrThrow("episode_status"));
                    result.title = data.getString(data.getColumnIndexOrThrow("name"));
                    result.author = data.getString(data.getColumnIndexOrThrow("actor"));
                    // is_new is copied as stored in the row.
                    result.isNew = data.getInt(data.getColumnIndexOrThrow("is_new"));
                    result.type = 1;
                    list.add(result);
                }
            }

            callback.onResult(list);
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Delivers up to 8 keywords in the loader's newest-first order as a String array. With no
     * rows, the array has length 0.
     */
    private static void deliverSearchKeyWords(final ResultCallback callback, final Cursor data) {
        try {
            int count = data.getCount();
            // Caps the result. For example, 12 stored records give count 8, and only the first 8
            // rows are read.
            if (count > 8) {
                count = 8;
            }
            String[] list = new String[count];
            if (count > 0) {
                List<String> strings = new ArrayList<>(count);
                data.moveToFirst();
                for (int i = 0; i < count; i++, data.moveToNext()) {
                    strings.add(data.getString(data.getColumnIndexOrThrow("key_word")));
                }
                // The array already has exactly count slots, so toArray fills it in place, and the
                // same array is what the callback receives.
                strings.toArray(list);
            }

            callback.onResult(list);
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Builds the same ComicDetail shape as the comic favorites from video columns, tagged type 2.
     * episode_num becomes episodesCount and has_new becomes isNew.
     */
    private static void deliverVideoFavorites(final ResultCallback callback, final Cursor data) {
        try {
            int count = data.getCount();
            List<ComicDetailResult.ComicDetail> list = new ArrayList<>(count);

            if (count > 0) {
                data.moveToFirst();
                for (int i = 0; i < count; i++, data.moveToNext()) {
                    ComicDetailResult.ComicDetail result = new ComicDetailResult.ComicDetail();
                    // The video's id goes into comicId, so consumers must check type to know which
                    // id space it belongs to.
                    result.comicId = data.getInt(data.getColumnIndexOrThrow("id"));
                    result.episodesCount = data.getInt(data.getColumnIndexOrThrow("episode_num"));
                    result.imgUrl = data.getString(data.getColumnIndexOrThrow("image_url"));
                    result.status = data.getInt(data.getColumnIndexOrThrow("episode_status"));
                    result.title = data.getString(data.getColumnIndexOrThrow("title"));
                    result.author = data.getString(data.getColumnIndexOrThrow("author"));
                    result.isNew = data.getInt(data.getColumnIndexOrThrow("has_new"));
                    result.type = 2;
                    list.add(result);
                }
            }

            callback.onResult(list);
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Book favorites map book_id into comicId and are tagged type 3; otherwise the fields match
     * the comic mapping.
     */
    private static void deliverBookFavorites(final ResultCallback callback, final Cursor data) {
        try {
            int count = data.getCount();
            List<ComicDetailResult.ComicDetail> list = new ArrayList<>(count);

            if (count > 0) {
                data.moveToFirst();
                for (int i = 0; i < count; i++, data.moveToNext()) {
                    ComicDetailResult.ComicDetail result = new ComicDetailResult.ComicDetail();
                    result.comicId = data.getInt(data.getColumnIndexOrThrow("book_id"));
                    result.episodesCount = data.getInt(data.getColumnIndexOrThrow("episode_count"));
                    result.imgUrl = data.getString(data.getColumnIndexOrThrow("cover"));
                    result.status = data.getInt(data.getColumnIndexOrThrow("episode_status"));
                    result.title = data.getString(data.getColumnIndexOrThrow("name"));
                    result.author = data.getString(data.getColumnIndexOrThrow("actor"));
                    result.isNew = data.getInt(data.getColumnIndexOrThrow("is_new"));
                    result.type = 3;
                    list.add(result);
                }
            }

            callback.onResult(list);
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Produces ComicDetail entries with type 1 that carry reading progress (last episode, last
     * page and last natural episode), ordered as the loader sorted them.
     */
    private static void deliverComicHistory(final ResultCallback callback, final Cursor data) {
        try {
            int count = data.getCount();
            ArrayList<ComicDetailResult.ComicDetail> list = new ArrayList<>(count);

            if (count > 0) {
                data.moveToFirst();
                for (int i = 0; i < count; i++, data.moveToNext()) {
                    ComicDetailResult.ComicDetail result = new ComicDetailResult.ComicDetail();
                    result.comicId = data.getInt(data.getColumnIndexOrThrow("id"));
                    result.title = data.getString(data.getColumnIndexOrThrow("name"));
                    result.episodesCount = data.getInt(data.getColumnIndexOrThrow("episode_count"));
                    // History status comes from the status column, while the favorite mappings
                    // read episode_status.
                    result.status = data.getInt(data.getColumnIndexOrThrow("status"));
                    result.author = data.getString(data.getColumnIndexOrThrow("actor"));
                    result.imgUrl = data.getString(data.getColumnIndexOrThrow("cover"));
                    result.lastEpisode = data.getInt(data.getColumnIndexOrThrow("last_episode"));
                    result.lastPage = data.getInt(data.getColumnIndexOrThrow("last_page"));
                    result.lastNaturalEpisode = data.getInt(data.getColumnIndexOrThrow("last_natural_episode"));
                    result.type = 1;
                    list.add(result);
                }
            }

            callback.onResult(list);
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }


    /**
     * Same progress fields as the comic history, read from the book history table with book_id as
     * the id. Each entry is tagged type 3.
     */
    private static void deliverBookHistory(final ResultCallback callback, final Cursor data) {
        try {
            int count = data.getCount();
            ArrayList<ComicDetailResult.ComicDetail> list = new ArrayList<>(count);

            if (count > 0) {
                data.moveToFirst();
                for (int i = 0; i < count; i++, data.moveToNext()) {
                    ComicDetailResult.ComicDetail result = new ComicDetailResult.ComicDetail();
                    result.comicId = data.getInt(data.getColumnIndexOrThrow("book_id"));
                    result.imgUrl = data.getString(data.getColumnIndexOrThrow("cover"));
                    result.title = data.getString(data.getColumnIndexOrThrow("name"));
                    result.status = data.getInt(data.getColumnIndexOrThrow("status"));
                    result.author = data.getString(data.getColumnIndexOrThrow("actor"));
                    result.lastEpisode = data.getInt(data.getColumnIndexOrThrow("last_episode"));
                    result.lastPage = data.getInt(data.getColumnIndexOrThrow("last_page"));
                    result.episodesCount = data.getInt(data.getColumnIndexOrThrow("episode_count"));
                    result.lastNaturalEpisode = data.getInt(data.getColumnIndexOrThrow("last_natural_episode"));
                    result.type = 3;
                    list.add(result);
                }
            }

            callback.onResult(list);
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Maps play records into ComicDetail with type 2. The comic_id column becomes comicId and
     * video_id becomes videoId, so both ids are kept.
     */
    private static void deliverVideoHistory(final ResultCallback callback, final Cursor data) {
        try {
            int count = data.getCount();
            ArrayList<ComicDetailResult.ComicDetail> list = new ArrayList<>(count);

            if (count > 0) {
                data.moveToFirst();
                for (int i = 0; i < count; i++, data.moveToNext()) {
                    ComicDetailResult.ComicDetail result = new ComicDetailResult.ComicDetail();
                    // getColumnIndex returns -1 for a missing column instead of throwing. Only
                    // episode_status and author go through getColumnIndexOrThrow in this loop.
                    result.comicId = data.getInt(data.getColumnIndex("comic_id"));
                    // The episode id is stored in lastEpisode, and episode_index is stored in
                    // lastNaturalEpisode below.
                    result.lastEpisode = data.getInt(data.getColumnIndex("video_episode_id"));
                    result.status = data.getInt(data.getColumnIndexOrThrow("episode_status"));
                    result.episodesCount = data.getInt(data.getColumnIndex("video_episode_count"));
                    result.author = data.getString(data.getColumnIndexOrThrow("author"));
                    result.videoId = data.getInt(data.getColumnIndex("video_id"));
                    result.imgUrl = data.getString(data.getColumnIndex("image_url"));
                    result.title = data.getString(data.getColumnIndex("title"));
                    result.lastNaturalEpisode = data.getInt(data.getColumnIndex("episode_index"));
                    result.episodeTitle = data.getString(data.getColumnIndex("episode_title"));
                    // Playback position is split three ways: last_position goes to totalPosition,
                    // last_path_index to urlIndex and last_sub_position to urlPosition.
                    result.totalPosition = data.getInt(data.getColumnIndex("last_position"));
                    result.urlIndex = data.getInt(data.getColumnIndex("last_path_index"));
                    result.urlPosition = data.getInt(data.getColumnIndex("last_sub_position"));
                    result.type = 2;
                    list.add(result);
                }
            }

            callback.onResult(list);
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Converts each message row into a NoticeItem in newest-first order. The cursor is closed in
     * finally whether or not the mapping succeeds.
     */
    private static void deliverNotices(final ResultCallback callback, final Cursor data) {
        try {
            int count = data.getCount();
            List<NoticeResult.NoticeItem> list = new ArrayList<>(count);

            if (count > 0) {
                data.moveToFirst();
                for (int i = 0; i < count; i++, data.moveToNext()) {
                    NoticeResult.NoticeItem result = new NoticeResult.NoticeItem();
                    result.noticeId = data.getInt(data.getColumnIndexOrThrow("id"));
                    result.content = data.getString(data.getColumnIndexOrThrow("content"));
                    // create_time is read as a long, so values beyond int range are kept.
                    result.createTime = data.getLong(data.getColumnIndexOrThrow("create_time"));
                    result.url = data.getString(data.getColumnIndexOrThrow("url"));
                    result.title = data.getString(data.getColumnIndexOrThrow("title"));
                    // is_new is read as text so that an empty or null value can be told apart from
                    // a number.
                    String isNew = data.getString(data.getColumnIndexOrThrow("is_new"));
                    // Empty or null text becomes -1; anything else is parsed. For example, "1"
                    // gives 1 and "0" gives 0. Non-numeric text throws NumberFormatException, and
                    // the finally block still closes the cursor.
                    result.isNew = TextUtils.isEmpty(isNew) ? -1 : Integer.parseInt(isNew);
                    list.add(result);
                }
            }

            callback.onResult(list);
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Reports only the number of rows the loader returned, for example 3 new favorites gives
     * Integer 3. Unlike the other deliver methods, it does not close the cursor.
     */
    private static void deliverCount(final ResultCallback callback, final Cursor data) {
        if (data != null) {
            callback.onResult(data.getCount());
        }
    }
}
