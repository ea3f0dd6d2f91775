package app.player.util;

import android.content.Context;

import com.sysato.comic.apps.player.PlayerActivity;
import com.sysato.comic.logics.api.HttpApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the player's play statistics (how getting the sites, the urls and opening them went) as
 * track events. Nothing is sent back to the player.
 */
public class PlayStatReporter {

    /**
     * A request for the sites of an episode that gave none; result 0 is a failure.
     */
    public static void reportPlayRequest(Context context, int videoId, int episode, int result) {
        JSONObject json = base("play_request", videoId, episode, result);
        send(json);
    }

    /**
     * A site script that gave no urls, with the site's type, its page and the script's error.
     */
    public static void reportMp4Script(Context context, int videoId, int episode, int result,
                                       String siteType, String webAddress, String errorMessage) {
        JSONObject json = base("mp4_script", videoId, episode, result);
        try {
            json.put("site", siteType);
            json.put("web_address", webAddress);
            json.put("error", errorMessage);
        } catch (JSONException ignored) {
            // the keys are fixed and the values are strings or null
        }
        send(json);
    }

    /**
     * The timed steps of one episode (get_site, get_url, open_url, ...) in the order they ended.
     */
    public static void reportPlayStat(Context context, PlayerActivity.LogBatch batch) {
        if (batch == null || batch.entries == null) {
            return;
        }
        JSONObject json = base("play_stat", batch.startIndex, batch.endIndex, 1);
        JSONArray steps = new JSONArray();
        for (PlayerActivity.LogEntry entry : batch.entries) {
            steps.put(entry.toJson());
        }
        try {
            json.put("logs", steps);
        } catch (JSONException ignored) {
            // fixed key
        }
        send(json);
    }

    private static JSONObject base(String action, int videoId, int episode, int result) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
            json.put("video_id", videoId);
            json.put("episode", episode);
            json.put("ret", result);
        } catch (JSONException ignored) {
            // fixed keys, int values
        }
        return json;
    }

    private static void send(JSONObject json) {
        HttpApi.postTrackEvent(json.toString(), null);
    }
}
