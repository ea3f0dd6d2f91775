package app.player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;

import com.book.fiction.R;
import com.sysato.comic.models.player.VideoInfoResult;

/**
 * What the video player keeps between sessions: whether the gesture guide is still to be shown,
 * and the brightness and volume last set by a gesture.
 */
public class PlayerPrefs {

    private static final String PREFS_NAME = "player_prefs";
    private static final String KEY_SHOW_TIPS = "show_tips";
    private static final String KEY_LAST_BRIGHTNESS = "last_brightness";
    private static final String KEY_LAST_VOLUME = "last_volume";

    /**
     * True while the gesture guide has to be shown over the player; read at start-up from
     * shouldShowTips and cleared by setShowTips(context, false).
     */
    public static boolean tipsShown;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The guide is shown until it has once been closed.
     */
    public static boolean shouldShowTips(Context context) {
        return prefs(context).getBoolean(KEY_SHOW_TIPS, true);
    }

    public static void setShowTips(Context context, boolean show) {
        tipsShown = show;
        prefs(context).edit().putBoolean(KEY_SHOW_TIPS, show).apply();
    }

    /**
     * The title the episode has in the video info, or "ep. n" (index counted from 0).
     */
    public static String getEpisodeTitle(Context context, VideoInfoResult.VideoInfo videoInfo, int episodeIndex) {
        if (videoInfo != null && videoInfo.episodes != null && episodeIndex >= 0
                && episodeIndex < videoInfo.episodes.length && videoInfo.episodes[episodeIndex] != null) {
            return videoInfo.episodes[episodeIndex].title;
        }
        return context.getString(R.string.community_video_episode, episodeIndex + 1);
    }

    /**
     * The history line of a video: the episode watched last.
     */
    public static String formatPlayRecord(Context context, int record) {
        return context.getString(R.string.video_episode_text, record);
    }

    /**
     * Window brightness from 0 to 1; before any is saved, the system brightness (0..255) scaled.
     */
    public static float getLastBrightness(Context context) {
        float saved = prefs(context).getFloat(KEY_LAST_BRIGHTNESS, -1f);
        if (saved >= 0f) {
            return saved;
        }
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
    }

    public static void saveLastBrightness(Context context, float brightness) {
        prefs(context).edit().putFloat(KEY_LAST_BRIGHTNESS, brightness).apply();
    }

    /**
     * Music stream volume; before any is saved, the current one.
     */
    public static float getLastVolume(Context context) {
        float saved = prefs(context).getFloat(KEY_LAST_VOLUME, -1f);
        if (saved >= 0f) {
            return saved;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager == null ? 0f : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static void saveLastVolume(Context context, float volume) {
        prefs(context).edit().putFloat(KEY_LAST_VOLUME, volume).apply();
    }
}
