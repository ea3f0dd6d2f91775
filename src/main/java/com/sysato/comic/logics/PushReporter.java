/*
 * Builds a JSON report of a push-message event and sends it through HttpApi.postTrackIndex. The
 * report holds the message type, id and action, the FCM token, a timestamp in milliseconds and a
 * device-info object.
 */
package com.sysato.comic.logics;

import android.content.Context;

import com.sysato.comic.logics.api.HttpApi;
import com.bravovio.ad.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReporter {

    private static String buildPushReport(Context context, String messageType, String message_id, String action) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", messageType);
            jsonObject.put("message_id", message_id);
            jsonObject.put("action", action);
            jsonObject.put("push_token", PrefsHelper.getFcmToken(context));
            jsonObject.put("timestamp", System.currentTimeMillis());
            JSONObject deviceInfo = new JSONObject(DeviceInfo.getJson(context));
            jsonObject.put("devices_info", deviceInfo);
        } catch (JSONException e) {
            // ignored
        }
        return jsonObject.toString();
    }

    public static void sendPushReport(Context context, String messageType, String message_id, String action) {
        String jsonString = buildPushReport(context, messageType, message_id, action);
        HttpApi.postTrackIndex(jsonString);
    }
}
