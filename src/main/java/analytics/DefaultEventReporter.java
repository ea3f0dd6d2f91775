/*
 * Turns app interaction events into JSON payloads and hands each one to HttpApi.postTrackEvent for
 * upload. Each report method except reportMyCenter and reportBookShelfPoint fills a fresh HashMap
 * with event fields, then calls sendEvent with a fixed page name and an event type. sendEvent
 * converts the map through toJsonObject and adds the type to it. It wraps the result with the page
 * and a device description from DeviceInfo.buildJson, then posts and logs the serialized string.
 * The class has no fields, so calls share no state and may come in any order, and a JSONException
 * while building drops just that one event.
 */
package analytics;

import android.content.Context;
import android.text.TextUtils;

import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.api.HttpApi;
import com.bravovio.ad.DeviceInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method here follows one pattern: build a map, then call sendEvent. Adding an event means
 * choosing its keys plus a page and type string, and keeping the key names consistent with the
 * events below that share them.
 */
public class DefaultEventReporter implements EventReporter {
    /**
     * Copies the map into a JSONObject, walking nested HashMap values recursively so they become
     * nested JSON objects. A null map yields an empty object, which is how reportMyCenter and
     * reportBookShelfPoint end up with extra_data holding only the type.
     */
    private static JSONObject toJsonObject(HashMap<String, Object> extra) throws JSONException {
        JSONObject json = new JSONObject();
        if (extra != null) {
            for (String key : extra.keySet()) {
                Object value = extra.get(key);
                // Only HashMap instances are recursed into; any other value, including other Map
                // types, is handed straight to put.
                if (value instanceof HashMap) {
                    json.put(key, toJsonObject((HashMap<String, Object>) value));
                } else {
                    // org.json put removes the key when the value is null, so a null argument such
                    // as a null content_type leaves that key out rather than writing JSON null. A
                    // NaN or infinite Double makes put throw JSONException, which ends the whole
                    // event in sendEvent.
                    json.put(key, value);
                }

            }
        }
        return json;
    }

    /**
     * Builds {"page": page, "extra_data": {...extra, "type": type}, "device":
     * DeviceInfo.buildJson(context)} and posts its string form. For example,
     * reportRankingChannel(ctx, 5) yields page "ranking" and extra_data
     * {"ranking_id":5,"type":"channel"}.
     */
    private static void sendEvent(Context context, String page, String type, HashMap<String, Object> extra) {
        String result = null;
        try {
            JSONObject extraData = toJsonObject(extra);
            // The type is written after the map is copied, so it replaces any "type" key the map
            // carried, and a null type removes the key.
            extraData.put("type", type);

            JSONObject object = new JSONObject();
            object.put("page", page);
            object.put("extra_data", extraData);
            // The context is used only here, to attach the device description to every payload.
            object.put("device", DeviceInfo.buildJson(context));

            result = object.toString();
        } catch (JSONException je) {
            return;
        }

        if (!TextUtils.isEmpty(result)) {
            HttpApi.postTrackEvent(result, null);
            // Logged after postTrackEvent returns, under tag event_upload, with the exact JSON
            // string passed to the upload.
            ComicLog.logInfo("event_upload", "default upload: " + result);
        }
    }

    /**
     * The ranking page has two events, told apart only by type: "channel" here and "ranking" in
     * reportRankingCartoon.
     */
    @Override
    public void reportRankingChannel(Context context, int ranking_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("ranking_id", ranking_id);

        sendEvent(context, "ranking", "channel", extra);
    }

    /**
     * First of many read-page events with one shape: cartoon_id and episode_id as numbers, plus
     * the cartoon_type argument sent under key content_type. Only the type string differs, for
     * example unlock_by_ad, next_episode or bottom_reward.
     */
    @Override
    public void reportReadUnlockByAd(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "unlock_by_ad", extra);
    }

    @Override
    public void reportReadNextEpisode(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "next_episode", extra);
    }

    /**
     * Book-shelf events send the channel argument under key feature_name, not channel. The same
     * renaming holds for every book_shelf method here.
     */
    @Override
    public void reportBookShelfKeepWatching(Context context, String channel, String content_type, int cartoon_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("feature_name", channel);
        extra.put("content_type", content_type);
        extra.put("cartoon_id", cartoon_id);

        sendEvent(context, "book_shelf", "keep_watching", extra);
    }

    /**
     * The category_id and section_id keys match those in reportHomeSectionChange and
     * reportHomeCategory, so home events can be joined on them.
     */
    @Override
    public void reportHomeCartoonClick(Context context, int category_id, int section_id, String content_type, int cartoon_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("category_id", category_id);
        extra.put("section_id", section_id);
        extra.put("content_type", content_type);
        extra.put("cartoon_id", cartoon_id);

        sendEvent(context, "home", "cartoon_click", extra);
    }

    @Override
    public void reportBookShelfFeature(Context context, String channel) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("feature_name", channel);

        sendEvent(context, "book_shelf", "feature", extra);
    }

    @Override
    public void reportReadBottomReward(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "bottom_reward", extra);
    }

    @Override
    public void reportRewardShow(Context context, int cartoon_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);

        sendEvent(context, "reward", "show", extra);
    }

    @Override
    public void reportGenderSelect(Context context, String gender) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("gender", gender);

        sendEvent(context, "gender_guide", "gender_select", extra);
    }

    /**
     * Same as the read triple, plus the purchased amount as an int.
     */
    @Override
    public void reportReadBatchBuy(Context context, int cartoon_id, int episode_id, int amount, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("amount", amount);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "batch_buy", extra);
    }

    /**
     * Carries only the page count and content_type, with no cartoon or episode ids.
     */
    @Override
    public void reportReadPaging(Context context, int paging, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("paging", paging);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "paging", extra);
    }

    @Override
    public void reportReadUnlockByRice(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "unlock_by_rice", extra);
    }

    @Override
    public void reportBookShelfContentClick(Context context, String channel, String content_type, int cartoon_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("feature_name", channel);
        extra.put("content_type", content_type);
        extra.put("cartoon_id", cartoon_id);

        sendEvent(context, "book_shelf", "content_click", extra);
    }

    /**
     * The page is fixed as "register" and the caller's type becomes extra_data.type. userId goes
     * under key 1kxunID, the same key used by reportLogin, reportLogout and reportPurchase.
     */
    @Override
    public void reportRegister(Context context, String type, int userId) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("1kxunID", userId);

        sendEvent(context, "register", type, extra);
    }

    @Override
    public void reportReadCommend(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "commend", extra);
    }

    /**
     * Special-page events nest by id: channel_id alone for reportSpecialChannel, plus tag_id here,
     * plus cartoon_id in reportSpecialCartoon.
     */
    @Override
    public void reportSpecialTag(Context context, int channel_id, int tag_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("channel_id", channel_id);
        extra.put("tag_id", tag_id);

        sendEvent(context, "special", "tag", extra);
    }

    /**
     * The new section id is sent under section_id, the same key reportHomeCartoonClick uses.
     */
    @Override
    public void reportHomeSectionChange(Context context, int category_id, int new_section_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("category_id", category_id);
        extra.put("section_id", new_section_id);

        sendEvent(context, "home", "section_content_change", extra);
    }

    @Override
    public void reportReadPreviousEpisode(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "previous_episode", extra);
    }

    /**
     * The source cartoon goes under cartoon_id and content_type, and the chosen one under
     * result_cartoon_id and result_content_type. reportDetailGuessLike, reportBookShelfRecommend
     * and reportReadGuessLike follow the same naming.
     */
    @Override
    public void reportDetailRecommendCartoon(Context context, String cartoon_type, int cartoon_id,
                                             String result_cartoon_type, int result_cartoon_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("content_type", cartoon_type);
        extra.put("result_cartoon_id", result_cartoon_id);
        extra.put("result_content_type", result_cartoon_type);

        sendEvent(context, "detail", "recommend_cartoon", extra);
    }

    @Override
    public void reportReadShare(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "share", extra);
    }

    @Override
    public void reportHomeCategory(Context context, int category_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("category_id", category_id);

        sendEvent(context, "home", "category", extra);
    }

    @Override
    public void reportLogin(Context context, String type, int userId) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("1kxunID", userId);

        sendEvent(context, "login", type, extra);
    }

    @Override
    public void reportSpecialCartoon(Context context, int channel_id, int tag_id, int cartoon_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("channel_id", channel_id);
        extra.put("tag_id", tag_id);
        extra.put("cartoon_id", cartoon_id);

        sendEvent(context, "special", "cartoon", extra);
    }

    /**
     * played_seconds is sent as played_secs and start_ts as start_at. start_ts is boxed as a Long,
     * so it keeps its full 64-bit range in the JSON.
     */
    @Override
    public void reportSoundFictionPlayTrack(Context context, int track_id, int duration, int played_seconds, long start_ts, int play_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("track_id", track_id);
        extra.put("duration", duration);
        extra.put("played_secs", played_seconds);
        extra.put("start_at", start_ts);
        extra.put("play_type", play_type);

        sendEvent(context, "sound_fiction", "sound_fiction_play_track", extra);
    }

    @Override
    public void reportReadBuyVip(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "buy_vip", extra);
    }

    @Override
    public void reportDetailGuessLike(Context context, String cartoon_type, int cartoon_id,
                                      String result_cartoon_type, int result_cartoon_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("content_type", cartoon_type);
        extra.put("result_cartoon_id", result_cartoon_id);
        extra.put("result_content_type", result_cartoon_type);

        sendEvent(context, "detail", "guess_like", extra);
    }

    /**
     * Unlike most read events, this one carries no episode_id; auto_pay is passed through as an
     * int.
     */
    @Override
    public void reportReadAutoPay(Context context, int auto_pay, int cartoon_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("auto_pay", auto_pay);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "auto_pay", extra);
    }

    @Override
    public void reportLogout(Context context, String type, int userId) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("1kxunID", userId);

        sendEvent(context, "logout", type, extra);
    }

    @Override
    public void reportBookShelfGoAndSee(Context context, String channel, String content_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("feature_name", channel);
        extra.put("content_type", content_type);

        sendEvent(context, "book_shelf", "go_and_see", extra);
    }

    @Override
    public void reportBookShelfRecommend(Context context, String channel, String cartoon_type,
                                         String result_cartoon_type, int result_cartoon_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("feature_name", channel);
        extra.put("content_type", cartoon_type);
        extra.put("result_content_type", result_cartoon_type);
        extra.put("result_cartoon_id", result_cartoon_id);

        sendEvent(context, "book_shelf", "recommend", extra);
    }

    /**
     * Passes no map, so extra_data holds only the caller's type.
     */
    @Override
    public void reportMyCenter(Context context, String type) {
        sendEvent(context, "mycenter", type, null);
    }

    @Override
    public void reportReadBuyAll(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "buy_all", extra);
    }

    /**
     * The caller's type selects the detail event. episode_index is added only when positive: 3 is
     * sent, while 0 or -1 leaves the key out.
     */
    @Override
    public void reportDetailEvent(Context context, String type, String content_type, int cartoon_id, int episode_index) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("content_type", content_type);
        if (episode_index > 0) {
            extra.put("episode_index", episode_index);
        }

        sendEvent(context, "detail", type, extra);
    }

    @Override
    public void reportRankingCartoon(Context context, int ranking_id, int cartoon_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("ranking_id", ranking_id);
        extra.put("cartoon_id", cartoon_id);

        sendEvent(context, "ranking", "ranking", extra);
    }

    @Override
    public void reportReadFontSize(Context context, int font_size, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("font_size", font_size);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "font_size", extra);
    }

    /**
     * TextUtils.isEmpty covers both null and "". In either case the vendor key is left out, and
     * extra_data carries only the type.
     */
    @Override
    public void reportAd(Context context, String type, String ad_vendor) {
        HashMap<String, Object> extra = new HashMap<>();
        if (!TextUtils.isEmpty(ad_vendor)) {
            extra.put("ad_vendor", ad_vendor);
        }

        sendEvent(context, "ad", type, extra);
    }

    @Override
    public void reportBookShelfLoginTips(Context context, String channel, String content_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("feature_name", channel);
        extra.put("content_type", content_type);

        sendEvent(context, "book_shelf", "login_tips", extra);
    }

    /**
     * The price is boxed as a Double under revenue. A NaN or infinite price makes toJsonObject
     * throw, so sendEvent drops the whole purchase event.
     */
    @Override
    public void reportPurchase(Context context, String itemId, String type, double price, String currencyId, int userId) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("id", itemId);
        extra.put("revenue", price);
        extra.put("currency", currencyId);
        extra.put("1kxunID", userId);

        sendEvent(context, "purchase", type, extra);
    }

    @Override
    public void reportReadColor(Context context, String color, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("color", color);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "color", extra);
    }

    @Override
    public void reportRechargeFrom(Context context, String from) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("from", from);

        sendEvent(context, "recharge", "from", extra);
    }

    @Override
    public void reportSpecialChannel(Context context, int channel_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("channel_id", channel_id);

        sendEvent(context, "special", "channel", extra);
    }

    /**
     * The vendor goes under key vendor, not reportAd's ad_vendor, and the argument named extra
     * goes under key event. There is no empty check, so only a null value drops its key.
     */
    @Override
    public void reportGenericAd(Context context, String type, String ad_vendor, String extra) {
        HashMap<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("vendor", ad_vendor);
        extraInfo.put("event", extra);

        sendEvent(context, "generic_ad", type, extraInfo);
    }

    @Override
    public void reportReadClose(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "close", extra);
    }

    @Override
    public void reportReadBottomLike(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "bottom_like", extra);
    }

    @Override
    public void reportReadTopShare(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "top_share", extra);
    }

    /**
     * The status int is sent unchanged; any meaning of its values is set by the callers.
     */
    @Override
    public void reportRechargeStatus(Context context, int status) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("status", status);

        sendEvent(context, "recharge", "status", extra);
    }

    /**
     * Here error_message takes the place of content_type in the usual read triple.
     */
    @Override
    public void reportReadPlayError(Context context, int cartoon_id, int episode_id, String error_message) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("error_message", error_message);

        sendEvent(context, "read", "play_error", extra);
    }

    @Override
    public void reportReadPoints(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "points", extra);
    }

    /**
     * play_duration is a long and is boxed as a Long.
     */
    @Override
    public void reportSoundFictionPlayDuration(Context context, int cartoon_id, long play_duration) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("play_duration", play_duration);

        sendEvent(context, "sound_fiction", "play_duration", extra);
    }

    /**
     * button_name is sent under key nav_name.
     */
    @Override
    public void reportHomeNavButtonClick(Context context, int nav_id, int category_id, String button_name) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("category_id", category_id);
        extra.put("nav_id", nav_id);
        extra.put("nav_name", button_name);

        sendEvent(context, "home", "navbutton_click", extra);
    }

    /**
     * No field map, so the payload holds only page, the "point" type and the device.
     */
    @Override
    public void reportBookShelfPoint(Context context) {
        sendEvent(context, "book_shelf", "point", null);
    }

    @Override
    public void reportReadBuyByRice(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "buy_by_rice", extra);
    }

    /**
     * Sends the picture's reported dimensions, its index and its URL together with the cartoon and
     * episode ids, so the failing image can be found.
     */
    @Override
    public void reportReadPictureSizeError(Context context, int cartoon_id, int episode_id, int width, int height, int index, String url) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("width", width);
        extra.put("height", height);
        extra.put("url", url);
        extra.put("index", index);
        sendEvent(context, "read", "picture_size_error", extra);
    }

    @Override
    public void reportReadLike(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "like", extra);
    }

    /**
     * With a null Throwable only the url is sent. Otherwise getMessage is added; a null message
     * drops the key. A stack string is also added, built as index:frame; pairs, so two frames give
     * "0:<frame0>;1:<frame1>;".
     */
    @Override
    public void reportComicPictureLoadError(Context context, String url, Throwable t) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("url", url);

        if (t != null) {
            extra.put("error_message", t.getMessage());
            StackTraceElement[] elements = t.getStackTrace();
            // A Throwable with no frames still sends stack_message, as an empty string.
            if (elements != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < elements.length; i++) {
                    sb.append(i).append(":").append(elements[i].toString()).append(";");
                }
                extra.put("stack_message", sb.toString());
            }
        }
        sendEvent(context, "read", "comic_picture_load", extra);
    }

    /**
     * Adds episode_id to the detail guess-like shape, so the read page records the episode where
     * the recommendation was picked.
     */
    @Override
    public void reportReadGuessLike(Context context, String cartoon_type, int cartoon_id, int episode_id,
                                    String result_cartoon_type, int result_cartoon_id) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("content_type", cartoon_type);
        extra.put("episode_id", episode_id);
        extra.put("result_cartoon_id", result_cartoon_id);
        extra.put("result_content_type", result_cartoon_type);

        sendEvent(context, "read", "guess_like", extra);
    }

    @Override
    public void reportBookShelfContentType(Context context, String channel, String content_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("feature_name", channel);
        extra.put("content_type", content_type);

        sendEvent(context, "book_shelf", "content_type", extra);
    }

    /**
     * Recharge started from the read page is reported with the read triple, apart from the
     * recharge page events above.
     */
    @Override
    public void reportReadRecharge(Context context, int cartoon_id, int episode_id, String cartoon_type) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("cartoon_id", cartoon_id);
        extra.put("episode_id", episode_id);
        extra.put("content_type", cartoon_type);

        sendEvent(context, "read", "recharge", extra);
    }
}
