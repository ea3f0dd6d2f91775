/*
 * Holds one shared account (identity, avatar URL, token and priority) together with lists of
 * tokens, app names, packages and icons. Only the five identity fields round-trip through toJson
 * and fromJson, which produce the string the stores encrypt. compareTo orders accounts by
 * descending priority.
 */
package com.bravovio.account;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class QxAccount implements Comparable<QxAccount> {

    public String nickname;
    public String accountId;
    public String imageUrl;
    public String token;
    public String appName;
    public String appPackage;
    /**
     * The lists start empty and are not written to JSON; the account screens read tokens, appNames
     * and appIcons from them.
     */
    public List<String> tokens = new ArrayList<>();

    public List<String> appNames = new ArrayList<>();

    public List<String> appPackages = new ArrayList<>();
    public List<Drawable> appIcons = new ArrayList<>();
    public Drawable icon;
    public int priority;

    public QxAccount() {

    }

    /**
     * Argument order is id, nickname, image URL, token.
     */
    public QxAccount(String accountId, String nickname, String image_url, String token) {
        this.accountId = accountId;
        this.nickname = nickname;
        this.imageUrl = image_url;
        this.token = token;
    }

    public static QxAccount fromJson(String json) {

        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            // Malformed JSON yields null rather than a partly filled account.
            return null;
        }

        QxAccount account = new QxAccount();
        // optString returns "" for missing keys and optInt returns 0, so absent fields never come
        // back as null.
        account.nickname = object.optString("nickname");
        account.accountId = object.optString("id");
        account.imageUrl = object.optString("image_url");
        account.token = object.optString("token");
        account.priority = object.optInt("priority");

        return account;
    }

    public static String toJson(QxAccount account) {
        JSONObject object = new JSONObject();
        try {
            // JSONObject.put with a null value leaves the key out, so a null field is read back as
            // "".
            object.put("nickname", account.nickname);
            object.put("id", account.accountId);
            object.put("image_url", account.imageUrl);
            object.put("token", account.token);
            object.put("priority", account.priority);

        } catch (JSONException e) {
            // ignore
        }

        return object.toString();
    }

    // higher priority sorts first
    @Override
    public int compareTo(QxAccount another) {
        // Descending by priority: with this at 5 and another at 2 the result is 2 - 5 = -3, so
        // this sorts first.
        return another.priority - this.priority;
    }

    @Override
    public String toString() {
        return "QxAccount{" +
                "nickname='" + nickname + '\'' +
                ", id=" + accountId +
                ", image_url='" + imageUrl + '\'' +
                ", token='" + token + '\'' +
                ", priority=" + priority +
                ", appName='" + appName + '\'' +
                ", appNames=" + appNames +
                '}';
    }
}
