/*
 * Reads and writes media history for comics, books, videos and audio books behind one set of
 * static helpers, with no instance state. Comic and book rows go through a ContentResolver using
 * provider URIs, video rows go through numbered tables of VideoDataProvider, and audio records go
 * through the AudioBookHistoryManager singleton. Each medium keeps a per-title progress row and a
 * separate set of episode ids already seen. Save methods first run an existence query and then
 * either insert or update, as two separate calls. Readers keep only rows with history_status 0,
 * map the first match into ComicDetail or PlayRecord, and close every cursor in a finally block.
 */
package com.sysato.comic.logics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sysato.comic.db.BookHistoryProvider;
import com.sysato.comic.db.ComicHistoryProvider;
import com.sysato.comic.db.VideoDataProvider;
import com.sysato.comic.db.audio.history.AudioBookEpisodeHistory;
import com.sysato.comic.db.audio.history.AudioBookHistory;
import com.sysato.comic.db.audio.history.AudioBookHistoryManager;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.player.PlayRecord;

import java.util.ArrayList;
import java.util.List;

public class HistoryDao {

    /**
     * Used only by existsVideoComic, which counts rows and never reads a value, so the projection
     * only keeps the result narrow.
     */
    private static final String[] videoProjection = {"video_id"};
    /**
     * Used only by existsBook, which also only counts the returned rows.
     */
    private static final String[] bookProjection = {"book_id"};

    /**
     * These are exactly the columns that cursorToComicDetail reads, and getComicDetail passes this
     * projection to the query. Any column added to cursorToComicDetail must be added here too, or
     * getColumnIndexOrThrow throws IllegalArgumentException.
     */
    private static final String[] comicProjection = {
            "id",
            "name",
            "actor",
            "episode_count",
            "status",
            "cover",
            "last_page",
            "last_episode",
            "last_natural_episode"
    };

    /**
     * Builds a selection on book_id, narrows it by last_episode only when that argument is zero or
     * more, and always requires history_status 0. For bookId 7 and last_episode -1 the selection
     * is "book_id=7 AND history_status=0". With last_episode 3 it becomes "book_id=7 AND
     * last_episode=3 AND history_status=0". Returns null for a null cursor or when no row matches,
     * and reads only the first row.
     */
    public static ComicDetailResult.ComicDetail queryBookDetail(Context context, int bookId, int last_episode) {
        ContentResolver contentResolver = context.getContentResolver();
        String selections = "book_id=" + bookId;
        if (last_episode >= 0) {
            selections += " AND last_episode=" + last_episode;
        }
        // Rows whose history_status is anything other than 0 are treated here as if they did not
        // exist.
        selections += " AND history_status=0";
        Cursor cursor = contentResolver.query(BookHistoryProvider.bookHistoryUri, null, selections,
                null, null);
        ComicDetailResult.ComicDetail result = null;
        if (null != cursor) {
            try {
                // The count check comes before moveToFirst so that an empty result returns null
                // instead of reading from an invalid cursor position.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = new ComicDetailResult.ComicDetail();
                    // The book's id is stored in comicId because ComicDetail is shared by all
                    // media kinds. getColumnIndexOrThrow makes a missing column fail at once
                    // instead of returning a wrong value.
                    result.comicId = cursor.getInt(cursor.getColumnIndexOrThrow("book_id"));
                    result.imgUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
                    result.title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    result.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    result.author = cursor.getString(cursor.getColumnIndexOrThrow("actor"));
                    result.lastEpisode = cursor.getInt(cursor.getColumnIndexOrThrow("last_episode"));
                    result.lastPage = cursor.getInt(cursor.getColumnIndexOrThrow("last_page"));
                    result.episodesCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"));
                    result.lastNaturalEpisode = cursor.getInt(cursor.getColumnIndexOrThrow("last_natural_episode"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;

    }

    /**
     * Unlike queryBookDetail, this check ignores history_status. saveComicHistory therefore
     * updates a hidden row rather than inserting a second one, and that update sets history_status
     * back to 0.
     */
    public static boolean existsBook(Context context, int bookId) {
        ContentResolver contentResolver = context.getContentResolver();
        final StringBuffer where = new StringBuffer(2);
        where.append("book_id").append("=?");
        Cursor cursor = contentResolver.query(BookHistoryProvider.bookHistoryUri, bookProjection,
                where.toString(), new String[]{String.valueOf(bookId)}, null);
        boolean exist = false;
        if (null != cursor) {
            try {
                exist = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Looks in the per-episode book table, which holds one row per episode already seen.
     * addBookEpisodeHistory uses it to avoid inserting duplicate rows.
     */
    public static boolean existsBookEpisode(Context context, int bookId, int episodeId) {
        ContentResolver contentResolver = context.getContentResolver();
        final StringBuffer where = new StringBuffer(4);
        where.append("book_id").append("=")
                .append(bookId).append(" AND ")
                .append("episode_id").append("=").append(episodeId);

        Cursor cursor = contentResolver.query(BookHistoryProvider.everyBookHistoryUri,
                new String[]{"book_id"},
                where.toString(), null, null);
        boolean exist = false;
        if (null != cursor) {
            try {
                exist = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Inserts the book_id and episode_id pair only when the pair is not already present. Calling
     * this again for the same episode leaves a single row, which getBookEpisodeIds later reads
     * back.
     */
    public static void addBookEpisodeHistory(Context context, int bookId, int episodeId) {
        ContentResolver contentResolver = context.getContentResolver();
        if (!HistoryDao.existsBookEpisode(context, bookId, episodeId)) {
            ContentValues values = new ContentValues(2);
            values.put("book_id", bookId);
            values.put("episode_id", episodeId);
            contentResolver.insert(BookHistoryProvider.everyBookHistoryUri, values);
        }
    }

    /**
     * Follows the same check-then-insert pattern as addBookEpisodeHistory, but writes to the
     * per-episode comic table that getComicEpisodeIds reads.
     */
    public static void addComicEpisodeHistory(Context context, int comicId, int episodeId) {
        ContentResolver contentResolver = context.getContentResolver();
        if (!HistoryDao.existsComicEpisode(context, comicId, episodeId)) {
            ContentValues values = new ContentValues(10);
            values.put("episode_id", episodeId);
            values.put("comic_id", comicId);
            contentResolver.insert(ComicHistoryProvider.everyComicHistoryUri, values);
        }
    }

    /**
     * Matches on both comic_id and episode_id. Only the count of rows is used, so the single
     * projected column is never read.
     */
    public static boolean existsComicEpisode(Context context, int comicId, int episodeId) {
        ContentResolver contentResolver = context.getContentResolver();
        final StringBuffer where = new StringBuffer();
        where.append("comic_id").append("=").append(String.valueOf(comicId))
                .append(" and ").append("episode_id").append("=").append(episodeId);

        Cursor cursor = contentResolver.query(ComicHistoryProvider.everyComicHistoryUri,
                new String[]{"comic_id"},
                where.toString(), null, null);
        boolean exist = false;
        if (null != cursor) {
            try {
                exist = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Like existsBook, this ignores history_status, so saveComicRecord revives a hidden row
     * instead of adding a duplicate.
     */
    public static boolean existsComic(Context context, int comicId) {
        ContentResolver contentResolver = context.getContentResolver();
        String where = "id=" + comicId;
        Cursor cursor = contentResolver.query(ComicHistoryProvider.comicHistoryUri,
                new String[]{"id"},
                where, null, null);
        boolean exist = false;
        if (null != cursor) {
            try {
                exist = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * For a comic with no row yet, inserts the full row including cover, name and actor. For an
     * existing comic, updates only the progress fields, status and episode count, so later changes
     * to the title, cover or author in comicDetail are not stored. Both branches set
     * history_status to 0, which makes the row visible to getComicDetail again. listIndex is
     * stored in list_offset, which no reader here returns.
     */
    public static void saveComicRecord(Context context, ComicDetailResult.ComicDetail comicDetail, int last_episode,
                                       int last_naturalEpisode, int pageIndex, float listIndex) {
        ContentResolver contentResolver = context.getContentResolver();
        if (!existsComic(context, comicDetail.comicId)) {
            ContentValues values = new ContentValues(10);
            values.put("id", comicDetail.comicId);
            values.put("cover", comicDetail.imgUrl);
            values.put("last_episode", last_episode);
            values.put("status", comicDetail.status);
            values.put("episode_count", comicDetail.episodesCount);
            values.put("last_natural_episode", last_naturalEpisode);
            values.put("actor", comicDetail.author);
            values.put("last_page", pageIndex);
            values.put("list_offset", listIndex);
            values.put("name", comicDetail.title);

            values.put("history_status", 0);
            // The timestamp is epoch milliseconds from the system clock, so each save also
            // refreshes how recent the entry is.
            values.put("recent_date", System.currentTimeMillis());
            contentResolver.insert(ComicHistoryProvider.comicHistoryUri, values);
        } else {
            ContentValues values = new ContentValues(6);
            values.put("last_episode", last_episode);
            values.put("episode_count", comicDetail.episodesCount);
            values.put("status", comicDetail.status);
            values.put("last_natural_episode", last_naturalEpisode);
            values.put("last_page", pageIndex);
            values.put("list_offset", listIndex);

            values.put("history_status", 0);
            values.put("recent_date", System.currentTimeMillis());
            // The id is passed as a bound selection argument, and the update touches every row
            // whose id matches.
            StringBuffer where = new StringBuffer(2);
            where.append("id").append("=?");
            contentResolver.update(ComicHistoryProvider.comicHistoryUri, values,
                    where.toString(), new String[]{String.valueOf(comicDetail.comicId)});
        }
    }

    /**
     * The caller must already have moved the cursor onto a row, as getComicDetail does with
     * moveToFirst, and the caller keeps ownership of the cursor and closes it. An empty cursor
     * yields null. type is set to 1, the comic code that getHistoryDetail also uses.
     */
    public static ComicDetailResult.ComicDetail cursorToComicDetail(Cursor cursor) {
        if (cursor.getCount() > 0) {
            ComicDetailResult.ComicDetail comic = new ComicDetailResult.ComicDetail();
            comic.comicId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            comic.title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            comic.episodesCount = cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"));
            comic.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            comic.author = cursor.getString(cursor.getColumnIndexOrThrow("actor"));
            comic.imgUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
            comic.lastEpisode = cursor.getInt(cursor.getColumnIndexOrThrow("last_episode"));
            comic.lastPage = cursor.getInt(cursor.getColumnIndexOrThrow("last_page"));
            comic.lastNaturalEpisode = cursor.getInt(cursor.getColumnIndexOrThrow("last_natural_episode"));
            comic.type = 1;

            return comic;
        } else {
            return null;
        }
    }

    /**
     * For comicId 12 the selection is "id=12 and history_status=0". The row is mapped inside the
     * try block, so the finally block closes the cursor only after the ComicDetail has been built.
     * A null cursor returns null.
     */
    public static ComicDetailResult.ComicDetail getComicDetail(Context context, int comicId) {
        ContentResolver contentResolver = context.getContentResolver();
        StringBuffer where = new StringBuffer();
        where.append("id").append("=")
                .append(String.valueOf(comicId)).append(" and ")
                .append("history_status").append("=0");
        Cursor cursor = contentResolver.query(ComicHistoryProvider.comicHistoryUri,
                comicProjection,
                where.toString(),
                null, null);

        if (null != cursor) {
            try {
                cursor.moveToFirst();
                return cursorToComicDetail(cursor);

            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Wipes comic, book, video and audio history in that order, each through its own store. No
     * Context is needed because every store is reached through static calls or the audio
     * singleton.
     */
    public static void clearAllHistory() {
        ComicHistoryProvider.clearHistory();
        BookHistoryProvider.clearHistory();
        VideoDataProvider.clearPlayRecords();
        AudioBookHistoryManager.getInstance().clearAll();
    }

    /**
     * Wraps each id in an AudioBookHistory built from the id alone and passes the whole list to
     * the manager's addAll in one call. A null list does nothing, and an empty list passes an
     * empty list to addAll.
     */
    public static void deleteRecords(ArrayList<Integer> recordIds) {
        if (recordIds != null) {
            List<AudioBookHistory> histories = new ArrayList<>();
            for (Integer id : recordIds) {
                histories.add(new AudioBookHistory(id));
            }
            AudioBookHistoryManager.getInstance().addAll(histories);
        }
    }

    /**
     * Soft-deletes records: each stored record is loaded, its historyStatus is set to -1 and its
     * recentDate is set to now, and all of them are written back through insertAll. Ids with no
     * stored record are skipped. Each id costs one lookup through the manager.
     */
    public static void markRecordsDeleted(ArrayList<Integer> recordIds) {
        if (null != recordIds) {
            List<AudioBookHistory> histories = new ArrayList<>();
            for (Integer id : recordIds) {
                AudioBookHistory history = getRecord(id);
                if (null != history) {
                    history.historyStatus = -1;
                    history.recentDate = System.currentTimeMillis();
                    histories.add(history);
                }
            }
            AudioBookHistoryManager.getInstance().insertAll(histories);
        }
    }

    /**
     * Returns whatever list the audio manager gives back, without any filtering on historyStatus.
     */
    public static List<AudioBookHistory> getAllRecords() {
        return AudioBookHistoryManager.getInstance().getAllRecords();
    }

    public static AudioBookHistory getRecord(int recordId) {
        return AudioBookHistoryManager.getInstance().getRecord(recordId);
    }

    /**
     * Hands the record to the manager unchanged; fields such as recentDate are not touched here.
     */
    public static void saveHistoryRecord(AudioBookHistory history) {
        AudioBookHistoryManager.getInstance().addRecord(history);
    }

    /**
     * Records one audio episode as seen. getComicEpisodeRecords reads these entries back by the
     * same cartoonId.
     */
    public static void saveEpisodeHistory(int cartoonId, int episodeId) {
        AudioBookEpisodeHistory h = new AudioBookEpisodeHistory();
        h.cartoonId = cartoonId;
        h.episodeId = episodeId;
        AudioBookHistoryManager.getInstance().addChapter(h);
    }

    /**
     * Returns the episode ids of every per-episode row for the book, in cursor order. It returns
     * an empty list when there are no rows, and null only when the query itself returns a null
     * cursor.
     */
    public static ArrayList<Integer> getBookEpisodeIds(Context context, int cartoonId) {
        ContentResolver contentResolver = context.getContentResolver();
        String selections = "book_id=" + cartoonId;
        Cursor cursor = contentResolver.query(BookHistoryProvider.everyBookHistoryUri, null, selections, null, null);
        if (cursor != null) {
            ArrayList<Integer> ids = new ArrayList<>();
            try {
                cursor.moveToFirst();
                int size = cursor.getCount();
                // The loop is bounded by getCount rather than by the result of moveToNext. On an
                // empty cursor the earlier moveToFirst is harmless because the loop body never
                // runs.
                for (int i = 0; i < size; ++i) {
                    ids.add(cursor.getInt(cursor.getColumnIndexOrThrow("episode_id")));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
            return ids;
        }
        return null;
    }

    /**
     * Mirrors getBookEpisodeIds for the per-episode comic table: an empty list for no rows, and
     * null only for a null cursor.
     */
    public static ArrayList<Integer> getComicEpisodeIds(Context context, int cartoonId) {
        ContentResolver contentResolver = context.getContentResolver();
        StringBuffer where = new StringBuffer();
        where.append("comic_id").append("=").append(String.valueOf(cartoonId));
        Cursor cursor = contentResolver.query(ComicHistoryProvider.everyComicHistoryUri, null, where.toString(), null, null);
        if (cursor != null) {
            ArrayList<Integer> ids = new ArrayList<>();
            try {
                cursor.moveToFirst();
                int size = cursor.getCount();
                for (int i = 0; i < size; ++i) {
                    ids.add(cursor.getInt(cursor.getColumnIndexOrThrow("episode_id")));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
            return ids;
        }
        return null;
    }

    /**
     * Reads audio episode history from the manager, not from the comic provider. It returns an
     * empty list, never null, when the manager returns null or has no entries.
     */
    public static ArrayList<Integer> getComicEpisodeRecords(int cartoonId) {
        List<AudioBookEpisodeHistory> histories = AudioBookHistoryManager.getInstance().getChapters(cartoonId);
        ArrayList<Integer> ids = new ArrayList<>();
        if (histories != null) {
            for (AudioBookEpisodeHistory history : histories) {
                ids.add(history.episodeId);
            }
        }
        return ids;
    }

    // type: 1 comic, 2 video, 3 book, 4 audio
    public static ComicDetailResult.ComicDetail getHistoryDetail(int id, int type) {
        // Chooses the store by type. Types 1 to 3 delegate to their providers, type 4 is converted
        // here through toComicDetail, and any other value, like an audio id with no record,
        // returns null.
        switch (type) {
            case 1:
                return ComicHistoryProvider.queryHistoryDetail(id);
            case 2:
                return VideoDataProvider.getPlayRecord(id);
            case 3: {
                return BookHistoryProvider.getHistoryByBookId(id);
            }
            case 4: {
                AudioBookHistory history = AudioBookHistoryManager.getInstance().getRecord(id);
                return history != null ? toComicDetail(history) : null;
            }
        }
        return null;
    }

    /**
     * Maps audio fields onto the shared detail model: episodeId becomes lastEpisode, episodeIndex
     * becomes lastNaturalEpisode, and position is cast into lastPage. type 4 marks the result as
     * audio for callers that share the model across media kinds.
     */
    public static ComicDetailResult.ComicDetail toComicDetail(AudioBookHistory history) {
        ComicDetailResult.ComicDetail detail = new ComicDetailResult.ComicDetail();
        detail.comicId = history.bookId;
        detail.author = history.author;
        detail.imgUrl = history.cover;
        detail.title = history.name;
        detail.episodesCount = history.episodeCount;
        detail.status = history.status;
        detail.lastEpisode = history.episodeId;
        // The cast narrows position to an int, so any fractional part or high-order bits of the
        // stored value are lost.
        detail.lastPage = (int) history.position;
        detail.lastNaturalEpisode = history.episodeIndex;
        detail.recentDate = history.recentDate;
        detail.type = 4;
        return detail;
    }

    /**
     * Writes the book history table keyed by book_id. Only the insert branch stores cover, name,
     * status and actor. The update branch changes progress fields and episode count only, and,
     * unlike saveComicRecord, leaves status unchanged.
     */
    public static void saveComicHistory(Context context, ComicDetailResult.ComicDetail comicDetail,
                                        int position, int current_episode, int current_natural_episode) {
        ContentResolver contentResolver = context.getContentResolver();
        if (!existsBook(context, comicDetail.comicId)) {
            ContentValues values = new ContentValues(10);
            values.put("book_id", comicDetail.comicId);
            values.put("cover", comicDetail.imgUrl);
            values.put("name", comicDetail.title);
            values.put("status", comicDetail.status);
            values.put("actor", comicDetail.author);
            values.put("last_episode", current_episode);
            values.put("last_page", position);
            values.put("episode_count", comicDetail.episodesCount);
            values.put("last_natural_episode", current_natural_episode);
            values.put("recent_date", System.currentTimeMillis());
            values.put("history_status", 0);
            contentResolver.insert(BookHistoryProvider.bookHistoryUri, values);
        } else {
            ContentValues values = new ContentValues(5);
            values.put("last_episode", current_episode);
            values.put("episode_count", comicDetail.episodesCount);
            values.put("last_natural_episode", current_natural_episode);
            values.put("last_page", position);
            values.put("recent_date", System.currentTimeMillis());
            values.put("history_status", 0);
            StringBuilder where = new StringBuilder(2);
            where.append("book_id").append("=?");
            contentResolver.update(BookHistoryProvider.bookHistoryUri, values,
                    where.toString(), new String[]{String.valueOf(comicDetail.comicId)});
        }
    }

    /**
     * Reads table 1 of VideoDataProvider, narrowed by episode_index only when episode is zero or
     * more. For id 5 and episode 2 the selection is "comic_id=5 AND episode_index=2 and
     * history_status=0". Returns null for a null cursor or no match.
     */
    public static PlayRecord getVideoDetail(int id, int episode) {
        String where = "comic_id=" + id;
        if (episode >= 0) {
            where += " AND episode_index=" + episode;
        }
        where += " and history_status=0";

        Cursor cursor = VideoDataProvider.queryTable(1,
                null, where, null, null);
        PlayRecord result = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = new PlayRecord();
                    result.comicId = cursor.getInt(cursor.getColumnIndex("comic_id"));
                    result.videoEpisodeId = cursor.getInt(cursor.getColumnIndex("video_episode_id"));
                    result.videoEpisodeCount = cursor.getInt(cursor.getColumnIndex("video_episode_count"));
                    result.type = cursor.getInt(cursor.getColumnIndex("is_video"));
                    result.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                    result.title = cursor.getString(cursor.getColumnIndex("title"));
                    result.episode = cursor.getInt(cursor.getColumnIndex("episode_index"));
                    result.episodeTitle = cursor.getString(cursor.getColumnIndex("episode_title"));
                    result.source = cursor.getString(cursor.getColumnIndex("source_type"));
                    result.sourceImage = cursor.getString(cursor.getColumnIndex("source_image"));
                    // These three columns hold the playback position written by saveVideoRecord
                    // from playPosition, pathIndex and subPosition.
                    result.totalPosition = cursor.getInt(cursor.getColumnIndex("last_position"));
                    result.urlIndex = cursor.getInt(cursor.getColumnIndex("last_path_index"));
                    result.urlPosition = cursor.getInt(cursor.getColumnIndex("last_sub_position"));
                    // last_play_date is read as a long because saveVideoRecord stores it in epoch
                    // milliseconds.
                    result.playDate = cursor.getLong(cursor.getColumnIndex("last_play_date"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads the episode numbers kept in table 3 for a video. It returns null when the cursor is
     * null, and otherwise a list sized to the row count, which is empty when there are no rows.
     */
    public static ArrayList<Integer> getVideoEpisodeIds(int videoId) {
        String where = "video_id=" + videoId;
        Cursor cursor = VideoDataProvider.queryTable(3,
                null, where, null, null);
        ArrayList<Integer> ids = null;
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                int N = cursor.getCount();
                ids = new ArrayList<Integer>(N);
                for (int i = 0; i < N; ++i) {
                    ids.add(cursor.getInt(cursor.getColumnIndex("episode")));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Check-then-insert into table 3, so the same videoId and episode pair is stored at most once
     * through this path.
     */
    public static void addVideoEpisodeHistory(int videoId, int episode) {
        if (hasVideoHistoryEpisode(videoId, episode)) {
            return;
        }
        ContentValues values = new ContentValues(1);
        values.put("video_id", videoId);
        values.put("episode", episode);
        VideoDataProvider.insertRow(3, values);
    }

    public static boolean hasVideoHistoryEpisode(int videoId, int episode) {
        String where = "video_id=" + videoId
                + " AND episode=" + episode;
        Cursor cursor = VideoDataProvider.queryTable(3,
                null, where, null, null);
        boolean result = false;
        if (cursor != null) {
            try {
                result = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Upserts the per-title video row in table 1, keyed by comic_id equal to videoId. is_video,
     * author, image_url and title are written only on the first save. mediaUrl goes into
     * source_type and sourceId into source_image, which getVideoDetail reads back as source and
     * sourceImage. dbId, playEpisodeCount and playId land in video_episode_id, video_episode_count
     * and episode_id.
     */
    public static void saveVideoRecord(int isVideo, int status, String author, int episode, String imageUrl,
                                       String title, String episodeTitle, String mediaUrl, String sourceId,
                                       int playPosition, int pathIndex, int subPosition, int videoId, int dbId, int playEpisodeCount, int playId) {
        if (existsVideoComic(videoId)) {
            ContentValues values = new ContentValues(13);
            values.put("comic_id", videoId);
            values.put("video_episode_id", dbId);
            values.put("video_episode_count", playEpisodeCount);
            values.put("episode_index", episode);
            values.put("episode_title", episodeTitle);
            values.put("source_type", mediaUrl);
            values.put("source_image", sourceId);
            values.put("last_position", playPosition);
            values.put("last_path_index", pathIndex);
            values.put("last_sub_position", subPosition);
            values.put("last_play_date", System.currentTimeMillis());
            values.put("episode_status", status);
            values.put("episode_id", playId);
            // Setting history_status to 0 makes a row that was hidden visible to getVideoDetail
            // again.
            values.put("history_status", 0);
            VideoDataProvider.updateTable(1, values,
                    "comic_id=" + videoId, null);
        } else {
            ContentValues values = new ContentValues(18);
            values.put("comic_id", videoId);
            values.put("video_episode_id", dbId);
            values.put("video_episode_count", playEpisodeCount);
            values.put("is_video", isVideo);
            values.put("author", author);
            values.put("image_url", imageUrl);
            values.put("title", title);
            values.put("episode_index", episode);
            values.put("episode_title", episodeTitle);
            values.put("source_type", mediaUrl);
            values.put("source_image", sourceId);
            values.put("last_position", playPosition);
            values.put("last_path_index", pathIndex);
            values.put("last_sub_position", subPosition);
            values.put("last_play_date", System.currentTimeMillis());
            values.put("episode_status", status);
            values.put("episode_id", playId);
            values.put("history_status", 0);
            VideoDataProvider.insertRow(1, values);
        }
    }

    /**
     * No history_status filter is applied, so saveVideoRecord updates a hidden row instead of
     * inserting a second row for the same video.
     */
    public static boolean existsVideoComic(int videoId) {
        String where = "comic_id=" + videoId;
        Cursor cursor = VideoDataProvider.queryTable(1, videoProjection,
                where, null, null);
        boolean result = false;
        if (null != cursor) {
            try {
                result = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Checks table 2, which is separate from table 3 used by hasVideoHistoryEpisode, even though
     * both are keyed by video_id and episode.
     */
    public static boolean hasVideoEpisodeRecord(int videoId, int episode) {
        String selections = "video_id=" + videoId
                + " AND episode=" + episode;
        Cursor cursor = VideoDataProvider.queryTable(
                2,
                null, selections,
                null, null);
        boolean result = false;
        if (cursor != null) {
            try {
                result = cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Check-then-insert into table 2. An entry there does not affect table 3, so the two episode
     * sets can differ.
     */
    public static void addVideoEpisodeRecord(int videoId, int episode) {
        if (hasVideoEpisodeRecord(videoId, episode)) {
            return;
        }
        ContentValues values = new ContentValues(1);
        values.put("video_id", videoId);
        values.put("episode", episode);
        VideoDataProvider.insertRow(2, values);
    }

}
