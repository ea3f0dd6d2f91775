/*
 * Moves audio-book and episode details through Android Bundles. createDetailArgs stores book
 * fields under fixed keys, putEpisodeArgs and episodeArgsFromDownload add episode fields, and the
 * getters read them back. addAudioBookHistory is the main consumer: it turns such a bundle plus a
 * playback position into a history record and a favorite touch. Readers depend on the writers'
 * keys, so a key must be renamed on both sides together. Missing keys read back as Bundle defaults
 * of 0, null or false.
 */
package com.sysato.comic.audio.models;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.db.audio.history.AudioBookHistory;
import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;

public class AudioBundleHelper {

    /**
     * Built from the simple class name. "AudioBundleHelper" is 17 characters, so it is not cut and
     * the tag is "comic_AudioBundleHelper".
     */
    private static final String TAG = ComicLog.tagFor(AudioBundleHelper.class);

    /**
     * Book-level keys are long constants, while episode fields use short literal keys such as "id"
     * and "title" instead.
     */
    private static final String CURRENT_INDEX_KEY = "CURRENT_INDEX_KEY";

    private static final String FORCE_REFRESH_KEY = "FORCE_REFRESH_KEY";

    private static final String COMIC_DETAIL_INFO_ID_KEY = "COMIC_DETAIL_INFO_ID_KEY";
    private static final String COMIC_DETAIL_INFO_AUTHOR_KEY =
            "COMIC_DETAIL_INFO_AUTHOR_KEY";
    private static final String COMIC_DETAIL_INFO_POSTER_URL_KEY =
            "COMIC_DETAIL_INFO_POSTER_URL_KEY";
    private static final String COMIC_DETAIL_INFO_EPISODE_COUNT_KEY =
            "COMIC_DETAIL_INFO_EPISODE_COUNT_KEY";
    private static final String COMIC_DETAIL_INFO_NAME_KEY =
            "COMIC_DETAIL_INFO_NAME_KEY";
    private static final String COMIC_DETAIL_INFO_STATUS_KEY =
            "COMIC_DETAIL_INFO_STATUS_KEY";

    /**
     * The bundle must hold both the book fields from createDetailArgs and the episode fields from
     * putEpisodeArgs. getEpisode never returns null, so a bundle with no episode keys gives a
     * record with episode id 0 and index 0.
     */
    public static void addAudioBookHistory(Context context, Bundle args, long position) {
        int bookId = getComicId(args);
        String author = getAuthor(args);
        String cover = getPosterUrl(args);
        int total = getEpisodeCount(args);
        String name = getComicName(args);
        int status = getComicStatus(args);
        ComicDetailEpisodesResult.ComicEpisode episode = getEpisode(args);
        int episodeId = episode.id;

        AudioBookHistory history = new AudioBookHistory();
        history.bookId = bookId;
        history.author = author;
        history.status = status;
        history.episodeCount = total;
        history.cover = cover;
        history.name = name;
        history.episodeId = episodeId;
        history.position = position;
        history.episodeIndex = episode.index;
        history.recentDate = System.currentTimeMillis();
        history.historyStatus = 0;
        ComicLog.logSilent(TAG, "addAudioBookHistory: history = " + history.toString());
        HistoryDao.saveHistoryRecord(history);
        HistoryDao.saveEpisodeHistory(bookId, episodeId);

        // Only id and type are set. Type 4 is the same value PlayTimeUploader passes to
        // reportPlaybackProgress.
        ComicDetailResult.ComicDetail info = new ComicDetailResult.ComicDetail();
        info.comicId = bookId;
        info.type = 4;
        FavoriteManager.touchFavorite(context, info);
    }

    /**
     * Shorthand that never requests a forced refresh.
     */
    public static Bundle createDetailArgs(int currentIndex, ComicDetailResult.ComicDetail info) {
        return createDetailArgs(currentIndex, info, false);
    }

    /**
     * info must not be null. Only six of its fields are copied, plus the episode position and the
     * refresh flag.
     */
    public static Bundle createDetailArgs(int currentIndex, ComicDetailResult.ComicDetail info, boolean forceRefresh) {
        Bundle bundle = new Bundle();
        bundle.putInt(CURRENT_INDEX_KEY, currentIndex);
        bundle.putInt(COMIC_DETAIL_INFO_ID_KEY, info.comicId);
        bundle.putInt(COMIC_DETAIL_INFO_EPISODE_COUNT_KEY, info.episodesCount);
        bundle.putString(COMIC_DETAIL_INFO_POSTER_URL_KEY, info.imgUrl);
        bundle.putString(COMIC_DETAIL_INFO_AUTHOR_KEY, info.author);
        bundle.putString(COMIC_DETAIL_INFO_NAME_KEY, info.title);
        bundle.putInt(COMIC_DETAIL_INFO_STATUS_KEY, info.status);
        bundle.putBoolean(FORCE_REFRESH_KEY, forceRefresh);

        return bundle;
    }

    /**
     * The +1 shifts the download's episodeIndex, so 0 becomes index 1. The long size is narrowed
     * to int.
     */
    public static Bundle episodeArgsFromDownload(Bundle bundle, DownloadAudioBookInfo info) {
        ComicDetailEpisodesResult.ComicEpisode episode = new ComicDetailEpisodesResult.ComicEpisode();
        episode.id = info.episodeId;
        episode.title = info.title;
        episode.index = info.episodeIndex + 1;
        episode.size = (int) info.size;
        return putEpisodeArgs(bundle, episode);
    }

    /**
     * Returns a copy of bundle with the episode fields added, so the caller's bundle is left
     * unchanged. The copy is shallow, since Bundle's copy constructor does not clone the values.
     */
    public static Bundle putEpisodeArgs(Bundle bundle, ComicDetailEpisodesResult.ComicEpisode info) {
        Bundle arg = new Bundle(bundle);
        arg.putInt("id", info.id);
        arg.putString("title", info.title);
        arg.putInt("index", info.index);
        arg.putInt("like_count", info.likeCount);
        arg.putInt("watch_count", info.watchCount);
        arg.putString("img_url", info.imgUrl);
        arg.putInt("created_at", info.createdAt);
        arg.putInt("size", info.size);
        arg.putBoolean("like_status", info.likeStatus);
        arg.putString("word", info.word);
        ComicDetailEpisodesResult.ComicEpisode.FeeInformation feeInfo = info.feeInfo;
        // Fee keys are written only when feeInfo exists. A feeInfo whose feeType is 0 is written,
        // but getEpisode reads it back as null.
        if (feeInfo != null) {
            arg.putInt("fee_type", feeInfo.feeType);
            arg.putInt("fee", info.feeInfo.fee);
            arg.putInt("unlock_day", info.feeInfo.unlockDay);
            arg.putBoolean("status", info.feeInfo.status);
            arg.putInt("fee_vip_type",info.feeInfo.feeVipType);
        }
        return arg;
    }

    /**
     * Only the duration comes from the caller; every other field is a fixed literal.
     */
    public static MediaMetadataCompat buildMediaMetadata(long duration) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "Temp");
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "album");
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "artist");
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, "genre");
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "iconUrl");
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "title");
        return builder.build();
    }

    public static String getAuthor(Bundle bundle) {
        return bundle.getString(COMIC_DETAIL_INFO_AUTHOR_KEY);
    }

    public static String getPosterUrl(Bundle bundle) {
        return bundle.getString(COMIC_DETAIL_INFO_POSTER_URL_KEY);
    }

    public static int getCurrentIndex(Bundle bundle) {
        return bundle.getInt(CURRENT_INDEX_KEY);
    }

    public static int getComicId(Bundle bundle) {
        return bundle.getInt(COMIC_DETAIL_INFO_ID_KEY);
    }

    public static int getEpisodeCount(Bundle bundle) {
        return bundle.getInt(COMIC_DETAIL_INFO_EPISODE_COUNT_KEY);
    }

    /**
     * Builds a new episode on each call from the plain keys written by putEpisodeArgs. Absent keys
     * give 0, null or false.
     */
    public static ComicDetailEpisodesResult.ComicEpisode getEpisode(Bundle bundle) {
        ComicDetailEpisodesResult.ComicEpisode episode = new ComicDetailEpisodesResult.ComicEpisode();
        episode.id = bundle.getInt("id");
        episode.title = bundle.getString("title");
        episode.index = bundle.getInt("index");
        episode.likeCount = bundle.getInt("like_count");
        episode.watchCount = bundle.getInt("watch_count");
        episode.imgUrl = bundle.getString("img_url");
        episode.createdAt = bundle.getInt("created_at");
        episode.size = bundle.getInt("size");
        episode.likeStatus = bundle.getBoolean("like_status");
        episode.word = bundle.getString("word");
        if (bundle.getInt("fee_type") != 0) {
            ComicDetailEpisodesResult.ComicEpisode.FeeInformation information = new ComicDetailEpisodesResult.ComicEpisode.FeeInformation();
            information.feeType = bundle.getInt("fee_type");
            information.fee = bundle.getInt("fee");
            information.unlockDay = bundle.getInt("unlock_day");
            information.status = bundle.getBoolean("status");
            information.feeVipType = bundle.getInt("fee_vip_type");
            episode.feeInfo = information;
        }
        return episode;
    }

    /**
     * An absent key, as in a bundle not made by createDetailArgs, reads as false.
     */
    public static boolean isForceRefresh(Bundle bundle) {
        return bundle.getBoolean(FORCE_REFRESH_KEY, false);
    }

    public static String getComicName(Bundle bundle) {
        return bundle.getString(COMIC_DETAIL_INFO_NAME_KEY);
    }

    public static int getComicStatus(Bundle bundle) {
        return bundle.getInt(COMIC_DETAIL_INFO_STATUS_KEY);
    }

    /**
     * Changes the given bundle in place and returns the same object, unlike putEpisodeArgs, which
     * returns a copy.
     */
    public static Bundle putCurrentIndex(int episodeIndex, Bundle bundle) {
        bundle.putInt(CURRENT_INDEX_KEY, episodeIndex);
        return bundle;
    }

    /**
     * Also changes the bundle in place, so every holder of that bundle sees the new flag.
     */
    public static Bundle putForceRefresh(Bundle bundle, boolean forceRefresh) {
        bundle.putBoolean(FORCE_REFRESH_KEY, forceRefresh);
        return bundle;
    }
}
