package app.selection;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.MangaMessageResult.MangaMessageItemResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.util.PrefsUtil;

public class MangaMessageStore {

    public static void saveMessages(Context context, String description,
                                    MangaMessageItemResult[] messageItemResultsList) {
        PrefsUtil.putString("manga_description", description);
        if (messageItemResultsList.length > 0) {
            PrefsHelper.setMessageMangaId(context, messageItemResultsList[0].id);
        }
        String tempMessageResultsString = PrefsUtil.getString("manga_message", "");

        if (TextUtils.isEmpty(tempMessageResultsString)) {
            JSONArray tempMessageResultsJSONArray = new JSONArray();
            for (int i = 0; i < messageItemResultsList.length; i++) {
                JSONObject item = (JSONObject) JSON.toJSON(messageItemResultsList[i]);
                tempMessageResultsJSONArray.add(item);
            }
            PrefsUtil.putString("manga_message", tempMessageResultsJSONArray.toString());
        } else {
            JSONArray tempMessageResultsJSONArray = JSON.parseArray(tempMessageResultsString);
            for (int i = 0; i < messageItemResultsList.length; i++) {
                // 保留上次获取的数据中isNew的值
                MangaMessageItemResult item = messageItemResultsList[i];
                for (int j = 0; j < tempMessageResultsJSONArray.size(); j++) {
                    JSONObject object = (JSONObject) tempMessageResultsJSONArray.get(j);
                    if (item.id == object.getInteger("id")) {
                        item.isNew = object.getBoolean("isNew");
                    }
                }
            }
            tempMessageResultsJSONArray.clear();
            for (int i = 0; i < messageItemResultsList.length; i++) {
                JSONObject item = (JSONObject) JSON.toJSON(messageItemResultsList[i]);
                tempMessageResultsJSONArray.add(item);
            }
            PrefsUtil.putString("manga_message", tempMessageResultsJSONArray.toString());
        }
    }

    public static void clearMessages() {
        PrefsUtil.putString("manga_message", "");
    }

    public static void clearDescription() {
        PrefsUtil.putString("manga_description", "");
    }

    public static void removeMessage(int id) {
        String MessageResultsByDateString = PrefsUtil.getString("manga_message", "");
        if (TextUtils.isEmpty(MessageResultsByDateString)) {
            return;
        } else {
            JSONArray MessageResultsByDateJSONArray = JSON.parseArray(MessageResultsByDateString);
            for (int i = 0; i < MessageResultsByDateJSONArray.size(); i++) {
                JSONObject MessageResultsJSONObject = (JSONObject) MessageResultsByDateJSONArray.get(i);
                if (MessageResultsJSONObject.getInteger("id") == id) {
                    MessageResultsByDateJSONArray.remove(i);
                    PrefsUtil.putString("manga_message", MessageResultsByDateJSONArray.toString());
                }
            }
        }
    }

    public static void markMessageRead(int id) {
        String MessageResultsByDateString = PrefsUtil.getString("manga_message", "");
        if (TextUtils.isEmpty(MessageResultsByDateString)) {
            return;
        } else {
            JSONArray MessageResultsByDateJSONArray = JSON.parseArray(MessageResultsByDateString);
            for (int i = 0; i < MessageResultsByDateJSONArray.size(); i++) {
                JSONObject MessageResultsJSONObject = (JSONObject) MessageResultsByDateJSONArray.get(i);
                if (MessageResultsJSONObject.getInteger("id") == id
                        && MessageResultsJSONObject.getBoolean("isNew")) {
                    MessageResultsJSONObject.put("isNew", false);
                    MessageResultsByDateJSONArray.set(i, MessageResultsJSONObject);
                    PrefsUtil.putString("manga_message", MessageResultsByDateJSONArray.toString());
                }
            }
        }
    }

    public static String getDescription() {
        return PrefsUtil.getString("manga_description", "");
    }

    public static MangaMessageItemResult[] getMessages() {
        String MessageResultsString = PrefsUtil.getString("manga_message", "");
        if (TextUtils.isEmpty(MessageResultsString)) {
            return null;
        } else {
            JSONArray MessageResultsJSONArray = JSON.parseArray(MessageResultsString);
            MangaMessageItemResult[] MessageResults = new MangaMessageItemResult[MessageResultsJSONArray.size()];
            for (int i = 0; i < MessageResultsJSONArray.size(); i++) {
                MessageResults[i] = JSON.parseObject(MessageResultsJSONArray.get(i).toString(), MangaMessageItemResult.class);
            }
            return MessageResults;
        }
    }

    public static int countNewMessages() {
        int count = 0;
        String MessageResultsByDateString = PrefsUtil.getString("manga_message", "");
        if (TextUtils.isEmpty(MessageResultsByDateString)) {
            return count;
        } else {
            JSONArray MessageResultsByDateJSONArray = JSON.parseArray(MessageResultsByDateString);
            for (int i = 0; i < MessageResultsByDateJSONArray.size(); i++) {
                JSONObject MessageResultsJSONObject = (JSONObject) MessageResultsByDateJSONArray.get(i);
                if (MessageResultsJSONObject != null && MessageResultsJSONObject.getBoolean("isNew")) {
                    count++;
                }
            }
            return count;
        }
    }

    public static int loginStatus() {
        if (TextUtils.isEmpty(UserSession.getInstance().accessToken)) {
            return -1;
        } else {
            return 0;
        }
    }
}
