/*
 * Handles incoming FCM data messages, choosing what to do from the "type" entry of the payload. A
 * "new_topbar_message" payload has its JSON "data" entry turned into a PushMessageItem and handed
 * to PushMessageManager, and "close_topbar_message" removes an item by id. A "common" message is
 * shown as a notification built from the payload's title, description, image and click link. Empty
 * payloads and other types are ignored. A refreshed FCM token is stored and then registered with
 * the server.
 */
package com.sysato.comic.service;

import android.text.TextUtils;

import app.context.SdkApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sysato.comic.logics.NotificationHelper;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.logics.push.PushMessageManager;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfFireBaseMessageService extends FirebaseMessagingService {

    /**
     * Returns one entry per array element, leaving an entry null where the element is not a JSON
     * object; unparseable input yields an empty array. For example, [{"text":"Hi"}, 5] gives two
     * entries: the first has text "Hi", color "" and ellipsis false, and the second is null.
     */
    private PushMessagesDataResult.PushMessageItemContent[] parseContents(String content) {
        try {
            JSONArray contents = new JSONArray(content);
            int len = contents.length();
            PushMessagesDataResult.PushMessageItemContent[] contentArray = new PushMessagesDataResult.PushMessageItemContent[len];
            JSONObject contentNode = null;
            for (int i = 0; i < len; i++) {
                contentNode = contents.optJSONObject(i);
                if (contentNode != null) {
                    contentArray[i] = new PushMessagesDataResult.PushMessageItemContent();
                    contentArray[i].text = contentNode.optString("text");
                    contentArray[i].color = contentNode.optString("color");
                    // optString turns a JSON boolean true into "true", so both true and "true"
                    // enable ellipsis; any other value disables it.
                    contentArray[i].ellipsis = "true".equals(contentNode.optString("ellipsis"));
                }
            }
            return contentArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new PushMessagesDataResult.PushMessageItemContent[0];
    }

    private void parseTopbarMessage(Map<String, String> data) {
        // Missing keys fall back to the opt defaults: 0 for numbers, "" for strings and false for
        // booleans.
        String dataStr = data.get("data");
        try {
            JSONObject dataNode = new JSONObject(dataStr);
            PushMessagesDataResult.PushMessageItem msg = new PushMessagesDataResult.PushMessageItem();
            msg.id = dataNode.optInt("id");
            msg.bgColor = dataNode.optString("bg_color");
            msg.textColor = dataNode.optString("text_color");
            msg.clickUrl = dataNode.optString("click_url");
            msg.closeable = dataNode.optBoolean("is_closeable");
            msg.closeWhenSwitch = dataNode.optBoolean("close_when_switch");
            msg.weight = dataNode.optInt("weight");

            String inPageStr = dataNode.optString("in_page");
            // "in_page" is required, because a missing value reads as "" and new JSONArray("")
            // throws, so the whole message is dropped without being added.
            JSONArray inPageNodes = new JSONArray(inPageStr);
            String[] inPageArray = new String[inPageNodes.length()];
            for (int i = 0, len = inPageNodes.length(); i < len; i++) {
                inPageArray[i] = inPageNodes.optString(i);
            }
            msg.inPage = inPageArray;
            msg.createdAt = dataNode.optLong("created_at");
            msg.closeAfter = dataNode.optInt("close_after");

            String contentStr = dataNode.optString("content");
            // With no content the message keeps its default contents rather than an empty array.
            if (!TextUtils.isEmpty(contentStr)) {
                msg.contents = parseContents(contentStr);
            }

            // The message is added only after every required field has parsed.
            PushMessageManager.addPushMessage(SdkApplication.getInstance(), msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * FCM gives this device a new token: it is kept where PrefsHelper.getFcmToken reads it and
     * registered with the server.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PrefsHelper.setFcmToken(this, token);
        HttpApi.registerPushToken();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Messages without a data payload, such as notification-only ones, are ignored here.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String type = data.get("type");
            if ("new_topbar_message".equals(type)) {
                parseTopbarMessage(data);
            } else if ("close_topbar_message".equals(type)) {
                String dataStr = data.get("data");
                try {
                    JSONObject dataNode = new JSONObject(dataStr);
                    // Only the id is filled in on this item before it is passed for removal.
                    PushMessagesDataResult.PushMessageItem msg = new PushMessagesDataResult.PushMessageItem();
                    msg.id = dataNode.optInt("id");
                    PushMessageManager.removePushMessage(SdkApplication.getInstance(), msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("common".equals(type)) {
                // Any missing key reads as null and is passed through to the notification as it
                // is.
                String title = data.get("title");
                String desc = data.get("description");
                String messageId = data.get("message_id");
                String clickUrl = data.get("click_url");
                String imageUrl = data.get("image_url");
                NotificationHelper.showPushMessage(SelfFireBaseMessageService.this, messageId, "general", title, desc, imageUrl, clickUrl);
            }
        }
    }
}
