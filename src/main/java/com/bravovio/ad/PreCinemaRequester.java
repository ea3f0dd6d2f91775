/*
 * Sends one pre-roll check request for a video and reports the outcome to an AdLoadListener on the
 * main looper. send queues the HTTP load and starts a timer, and whichever of the response or the
 * timer fires first decides the callback. An enabled result calls onFailed with an ad type set
 * here. A missing, disabled or other-typed result, or the timer, calls onLoaded and clears the
 * listener.
 */
package com.bravovio.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bravovio.ad.modules.ApiCheckPreCinemaResult;
import com.bravovio.util.BodyEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;
import com.bravovio.web.WebLoader;

public class PreCinemaRequester {

    private Context context;
    private int videoId;
    private int timeoutMs;
    private AdLoadListener callback;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Serves both as the timeout and as the fallback for a non-enabled response. Nulling callback
     * afterwards makes any later run do nothing.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onLoaded();
            }

            callback = null;
        }
    };

    private ResultListener responseListener = new ResultListener() {

        @Override
        public void onResult(ResponseData responseData) {
            // Cancels the pending timer so the timeout path does not report as well once a
            // response has arrived.
            handler.removeCallbacks(timeoutTask);

            if (responseData != null) {
                Object result = responseData.data;
                if (result instanceof ApiCheckPreCinemaResult) {
                    final ApiCheckPreCinemaResult r = (ApiCheckPreCinemaResult) result;
                    if (r.enabled && callback != null) {
                        // The type is written onto the result object, and the posted runnable
                        // reads it from there.
                        r.adType = "pixelmedia-pre";
                        // Posting runs the listener on the main looper. callback is re-checked
                        // inside because the timeout may have cleared it in between.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFailed(r.adType);
                                }
                            }
                        });

                        return;
                    }
                }
            }

            if (callback != null) {
                handler.post(timeoutTask);
            }
        }
    };

    public PreCinemaRequester(Context context, int videoId, AdLoadListener callback) {
        this(context, videoId, callback, 1);
    }

    public PreCinemaRequester(Context context, int videoId, AdLoadListener callback, int timeoutSeconds) {
        this.context = context;
        this.videoId = videoId;
        this.callback = callback;
        // Seconds to milliseconds: the default of 1 gives a 1000 ms timeout.
        this.timeoutMs = timeoutSeconds * 1000;
    }

    public void send() {
        WebLoader.loadWithFlags(
                HttpRequest.create("http://api.adserver.example/api/pixel/media/video/pre_request")
                        .setBody(BodyEncoder.encode(buildRequestBody(context, videoId))),
                ApiCheckPreCinemaResult.class,
                responseListener, 0, null);

        handler.postDelayed(timeoutTask, timeoutMs);
    }

    private static String buildRequestBody(Context context, int videoId) {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"device\":");
        sb.append(DeviceInfo.getJson(context));
        sb.append(",");

        try {
            // The key comes from the manifest meta-data. If the package lookup fails, "key" is
            // left out, and the body stays well formed because each optional field carries its own
            // trailing comma and timestamp always closes the object.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bdl = ai.metaData;
            String key = bdl.getString("TCAD_ID");
            sb.append("\"key\":\"");
            sb.append(key);
            sb.append("\",");
        } catch (PackageManager.NameNotFoundException e) {
        }

        // A negative videoId omits the field; otherwise the id is sent as a quoted string.
        if (videoId >= 0) {
            sb.append("\"video_id\":\"");
            sb.append(videoId);
            sb.append("\",");
        }

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        sb.append("\"timestamp\":");
        sb.append(timestamp);
        sb.append("}");

        return sb.toString();
    }
}
