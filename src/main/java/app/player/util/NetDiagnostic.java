package app.player.util;

import com.sysato.comic.logics.api.HttpApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * When every source of an episode has failed, checks on a background thread whether the url the
 * player failed on answers at all, and sends what it found as a track event.
 */
public class NetDiagnostic {

    private static final int TIMEOUT_MS = 5000;

    public static void startDiagnose(final String url, final int videoId, final int episodeIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("action", "diagnose");
                    json.put("video_id", videoId);
                    json.put("episode", episodeIndex);
                    json.put("url", url);
                    json.put("result", probe(url));
                } catch (JSONException ignored) {
                    // fixed keys
                }
                HttpApi.postTrackEvent(json.toString(), null);
            }
        }, "net-diagnose").start();
    }

    /**
     * The HTTP status of a HEAD request, or the error's name.
     */
    private static String probe(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return String.valueOf(connection.getResponseCode());
        } catch (Exception e) {
            return e.getClass().getSimpleName();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
