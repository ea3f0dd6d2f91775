/*
 * Measures audio listening time with two independent stopwatches held in static fields. One covers
 * a whole book and is reported through LogDispatcher as play duration. The other covers the
 * current episode and is reported as a play track and sent to HttpApi as playback progress.
 * Starting a running stopwatch or pausing a stopped one is ignored, so repeated calls do not
 * double-count. Each stop call closes any running segment, reports only when both the total and
 * the id are positive, and then clears the counters.
 */
package com.sysato.comic.audio.log;

import analytics.LogDispatcher;
import app.context.SdkApplication;
import com.sysato.comic.logics.api.HttpApi;

public class PlayTimeUploader {

    /**
     * "AudioPlayTimeUploadUtil" is longer than 17 characters, so buildTag cuts it to
     * "comic_AudioPlayTimeUpl".
     */
    private static final String TAG = ComicLog.buildTag("AudioPlayTimeUploadUtil");

    private static long sAllPlaySeconds = 0L;
    private static long sTimingStartMillis = 0L;
    private static boolean isTiming = false;

    private static int sEpisodeAllPlaySeconds = 0; //单集播放累积时长
    private static int sEpisodePlaySeconds = 0; // 每次暂停后累积到上报的时长
    private static long sEpisodeStartTime = 0L; //单集播放时长记录区间的起始时间
    private static long sEpisodeResumeMillis = 0L; //单次播放起始时间
    private static boolean isEpisodeTiming = false;

    private static void resetEpisodeState() {
        sEpisodeAllPlaySeconds = 0;
        sEpisodePlaySeconds = 0;
        sEpisodeResumeMillis = 0;
        sEpisodeStartTime = 0;
        isEpisodeTiming = false;
    }

    /**
     * Gives whole seconds since the last start. Integer division drops the fraction, so a 65.4 s
     * segment counts as 65.
     */
    private static long getTimingSeconds() {
        return (System.currentTimeMillis() - sTimingStartMillis) / 1000;
    }

    private static long getEpisodeResumeTime() {
        return (System.currentTimeMillis() - sEpisodeResumeMillis) / 1000;
    }

    public static boolean isEpisodeTiming() {
        return isEpisodeTiming;
    }

    public static boolean isTiming() {
        return isTiming;
    }

    /**
     * Adds the running segment to both episode totals. The overall total feeds the play-track
     * report, while sEpisodePlaySeconds is cleared by every saveEpisodeRecord call.
     */
    public static void pauseEpisodeTiming() {
        if (isEpisodeTiming) {
            long segmentSeconds = getEpisodeResumeTime();
            sEpisodeAllPlaySeconds += segmentSeconds;
            sEpisodePlaySeconds += segmentSeconds;
            isEpisodeTiming = false;
        }
        ComicLog.logSilent(TAG, "pauseEpisodeTiming: sEpisodeAllPlaySeconds = " + sEpisodeAllPlaySeconds);

    }

    public static void pauseTiming() {
        ComicLog.logSilent(TAG, "pauseTiming: isTiming = " + isTiming);
        if (isTiming) {
            sAllPlaySeconds += getTimingSeconds();
            isTiming = false;
        }
        ComicLog.logSilent(TAG, "pauseTiming: sAllPlaySeconds = " + sAllPlaySeconds);
    }

    private static void resetTiming() {
        sAllPlaySeconds = 0L;
        sTimingStartMillis = 0L;
    }

    public static void startEpisodeTiming() {
        ComicLog.logSilent(TAG, "startEpisodeTiming: sEpisodeAllPlaySeconds = " + sEpisodeAllPlaySeconds);
        if (!isEpisodeTiming) {
            sEpisodeResumeMillis = System.currentTimeMillis();
            // The interval start is set only on the first start after a reset, so resuming after a
            // pause keeps the original start time.
            if (sEpisodeStartTime == 0) {
                sEpisodeStartTime = System.currentTimeMillis();
            }
            isEpisodeTiming = true;
        }
    }

    public static void startTiming() {
        ComicLog.logSilent(TAG, "startTiming: isTiming = " + isTiming  +", sAllPlaySeconds = " + sAllPlaySeconds);
        if (!isTiming) {
            sTimingStartMillis = System.currentTimeMillis();
            isTiming = true;
        }
    }

    public static void stopEpisodeTiming(int comicId, int episodeId, int position) {
        if (isEpisodeTiming) {
            pauseEpisodeTiming();
        }
        // Example: start, pause after 65.4 s, start again, then stop 30.8 s later, and 95 seconds
        // are reported. With an episodeId of 0 nothing is sent, but the state is still reset.
        if (sEpisodeAllPlaySeconds > 0 && episodeId > 0) {
            LogDispatcher.reportSoundFictionPlayTrack(SdkApplication.getInstance(),
                    episodeId, sEpisodeAllPlaySeconds, position, sEpisodeStartTime, 0);
            saveEpisodeRecord(comicId, episodeId);
        }
        ComicLog.logSilent(TAG, "stopEpisodeTiming: episodeId = " + episodeId
                + ", sEpisodeAllPlaySeconds = " + sEpisodeAllPlaySeconds +", playPosition = " + position
                +", sEpisodeStartTime = " + sEpisodeStartTime);
        resetEpisodeState();
    }

    public static void stopTiming(int favoriteId) {
        ComicLog.logSilent(TAG, "stopTiming: cartoonId = " + favoriteId + ", isTiming = " + isTiming);
        if (isTiming) {
            pauseTiming();
        }
        ComicLog.logSilent(TAG, "stopTiming: sAllPlaySeconds = " + sAllPlaySeconds);
        if (sAllPlaySeconds > 0 && favoriteId > 0) {
            LogDispatcher.reportSoundFictionPlayDuration(SdkApplication.getInstance(), favoriteId, sAllPlaySeconds);
        }
        // pauseTiming has already cleared isTiming, so zeroing the counters leaves the book
        // stopwatch idle.
        resetTiming();
    }

    /**
     * Sends the seconds gathered since the previous call with type 4, then zeroes them so the next
     * call reports only newer listening time.
     */
    public static void saveEpisodeRecord(int favoriteId, int episodeId){
        HttpApi.reportPlaybackProgress(favoriteId, episodeId,
                4, sEpisodePlaySeconds);
        sEpisodePlaySeconds = 0;
    }
}
