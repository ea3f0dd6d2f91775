/*
 * Turns app analytics calls into named AppsFlyer events with parameter maps. Each report method
 * builds a new HashMap from its arguments, sometimes adds a fixed "type" string, and passes it
 * with a fixed event name to sendEvent, which hands both to the shared AppsFlyerLib instance. The
 * class has no fields, so it keeps no state between calls and needs no call order. Several methods
 * share one event name and differ only in the "type" value, so a receiver can tell them apart by
 * that parameter. reportBookShelfPoint and reportGenericAd send no map and pass null instead.
 */
package analytics;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Stateless EventReporter backed by AppsFlyer. Every event goes through sendEvent, so changing how
 * events are delivered only touches that method. Adding a report method means choosing an event
 * name and keys that fit the ones already sent under that name.
 */
public class AppsFlyerEventReporter implements EventReporter {

    /**
     * Passes context, event name and map on unchanged, with no copying or checks. The map may be
     * null, as it is for reportBookShelfPoint and reportGenericAd.
     */
    private void sendEvent(Context context, String event, Map<String, Object> values) {
        AppsFlyerLib.getInstance().logEvent(context, event, values);
    }

    @Override
    public void reportRegister(Context context, String loginMethod, int userId) {
        // Each call builds its own map, so no map is shared between events. The int arguments are
        // autoboxed, so userId is stored as an Integer.
        Map<String, Object> values = new HashMap<>();
        values.put("type", loginMethod);
        // The same "1kxunID" key carries the user id in register, login, logout and purchase, so
        // all four can be joined on that one parameter.
        values.put("1kxunID", userId);
        sendEvent(context, "register", values);
    }

    @Override
    public void reportLogin(Context context, String loginMethod, int userId) {
        Map<String, Object> values = new HashMap<>();
        values.put("type", loginMethod);
        values.put("1kxunID", userId);
        // Same keys as reportRegister; only the event name differs.
        sendEvent(context, "login", values);
    }

    @Override
    public void reportLogout(Context context, String loginMethod, int userId) {
        Map<String, Object> values = new HashMap<>();
        values.put("type", loginMethod);
        values.put("1kxunID", userId);
        // Same keys again, under the logout event name.
        sendEvent(context, "logout", values);
    }

    @Override
    public void reportPurchase(Context context, String productId, String type, double price, String currency, int userId) {
        Map<String, Object> values = new HashMap<>();
        // The double price is stored as a Double under af_revenue. Neither price nor currency is
        // checked, so zero, a negative value or an empty currency is sent as given.
        values.put("af_revenue", price);
        values.put("af_content_type", type);
        values.put("af_content_id", productId);
        values.put("af_currency", currency);
        values.put("1kxunID", userId);
        sendEvent(context, "af_purchase", values);
    }

    @Override
    public void reportHomeNavButtonClick(Context context, int navId, int activeCategory, String buttonName) {
        Map<String, Object> values = new HashMap<>();
        // Category, nav id and button name are passed straight through with no lookup or
        // validation.
        values.put("category", activeCategory);
        values.put("nav", navId);
        values.put("nav_name", buttonName);
        sendEvent(context, "home_navbutton_click", values);
    }

    @Override
    public void reportHomeCategory(Context context, int activeCategory) {
        Map<String, Object> values = new HashMap<>();
        // Only the category goes with home_type_click.
        values.put("category", activeCategory);
        sendEvent(context, "home_type_click", values);
    }

    @Override
    public void reportHomeSectionChange(Context context, int activeCategory, int groupType) {
        Map<String, Object> values = new HashMap<>();
        values.put("category", activeCategory);
        // groupType is stored under the key "section".
        values.put("section", groupType);
        sendEvent(context, "home_section_content_change", values);
    }

    @Override
    public void reportHomeCartoonClick(Context context, int activeCategory, int groupType, String contentType, int cartoonId) {
        Map<String, Object> values = new HashMap<>();
        values.put("category", activeCategory);
        values.put("section", groupType);
        values.put("content_type", contentType);
        // Four keys are sent: category, section, content_type and cartoon.
        values.put("cartoon", cartoonId);
        sendEvent(context, "home_cartoon_click", values);
    }

    @Override
    public void reportBookShelfGoAndSee(Context context, String feature, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("feature_name", feature);
        values.put("content_type", contentType);
        // The book-shelf methods below all send "feature_name" and "content_type". The extra keys
        // and the event name show which control was used.
        sendEvent(context, "book_shelf_go_and_see_click", values);
    }

    @Override
    public void reportBookShelfRecommend(Context context, String feature, String contentType, String resultContentType, int resultCartoonId) {
        Map<String, Object> values = new HashMap<>();
        values.put("feature_name", feature);
        values.put("content_type", contentType);
        values.put("result_content_type", resultContentType);
        // resultCartoonId goes under "result_cartoon" beside the source content type, so one event
        // records both where the user was and what they picked.
        values.put("result_cartoon", resultCartoonId);
        sendEvent(context, "book_shelf_recommend_click", values);
    }

    @Override
    public void reportBookShelfKeepWatching(Context context, String feature, String contentType, int cartoonId) {
        Map<String, Object> values = new HashMap<>();
        values.put("feature_name", feature);
        values.put("content_type", contentType);
        // Same keys as reportBookShelfContentClick, but a different event name.
        values.put("cartoon", cartoonId);
        sendEvent(context, "book_shelf_keep_watching_click", values);
    }

    @Override
    public void reportBookShelfContentType(Context context, String feature, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("feature_name", feature);
        values.put("content_type", contentType);
        // Carries only the feature and content type, with no cartoon id.
        sendEvent(context, "book_shelf_content_type_click", values);
    }

    @Override
    public void reportBookShelfContentClick(Context context, String feature, String contentType, int cartoonId) {
        Map<String, Object> values = new HashMap<>();
        values.put("feature_name", feature);
        values.put("content_type", contentType);
        values.put("cartoon", cartoonId);
        sendEvent(context, "book_shelf_content_click", values);
    }

    @Override
    public void reportBookShelfPoint(Context context) {
        // No parameters go with this event; null is passed in place of an empty map.
        sendEvent(context, "book_shelf_point_click", null);
    }

    @Override
    public void reportBookShelfFeature(Context context, String feature) {
        Map<String, Object> values = new HashMap<>();
        // The only method here that sends feature_name on its own.
        values.put("feature_name", feature);
        sendEvent(context, "book_shelf_feature_click", values);
    }

    @Override
    public void reportBookShelfLoginTips(Context context, String feature, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("feature_name", feature);
        values.put("content_type", contentType);
        // Same two keys as reportBookShelfGoAndSee, under a separate event name.
        sendEvent(context, "book_shelf_login_tips_click", values);
    }

    @Override
    public void reportSpecialChannel(Context context, int category) {
        Map<String, Object> values = new HashMap<>();
        // The int category is sent under the key "type", not "category". The other category_*
        // events below do the same.
        values.put("type", category);
        sendEvent(context, "category_type_click", values);
    }

    @Override
    public void reportRankingChannel(Context context, int rankType) {
        Map<String, Object> values = new HashMap<>();
        // The rank type also goes under "type", and reportRankingCartoon uses it the same way.
        values.put("type", rankType);
        sendEvent(context, "rank_type_click", values);
    }

    @Override
    public void reportDetailGuessLike(Context context, String contentType, int cartoonId, String resultContentType, int resultCartoonId) {
        Map<String, Object> values = new HashMap<>();
        // detail_button_click is shared by several methods. This constant tells the guess-like
        // click apart from reportDetailEvent and reportDetailRecommendCartoon, which are sent
        // under the same name.
        values.put("type", "guess_like");
        values.put("cartoon", cartoonId);
        values.put("content_type", contentType);
        values.put("result_cartoon", resultCartoonId);
        values.put("result_content_type", resultContentType);
        sendEvent(context, "detail_button_click", values);
    }

    @Override
    public void reportSpecialTag(Context context, int category, int tag) {
        Map<String, Object> values = new HashMap<>();
        values.put("type", category);
        // Adds the tag to the category sent under "type".
        values.put("tag", tag);
        sendEvent(context, "category_tag_click", values);
    }

    @Override
    public void reportSpecialCartoon(Context context, int category, int tag, int cartoonId) {
        Map<String, Object> values = new HashMap<>();
        values.put("type", category);
        values.put("tag", tag);
        // Extends the category_tag_click keys with the cartoon id under a separate event name.
        values.put("cartoon", cartoonId);
        sendEvent(context, "category_cartoon_click", values);
    }

    @Override
    public void reportDetailEvent(Context context, String type, String contentType, int cartoonId, int episodeIndex) {
        Map<String, Object> values = new HashMap<>();
        // Here "type" comes from the caller, so the caller decides which detail button is reported
        // under the shared event name.
        values.put("type", type);
        values.put("cartoon", cartoonId);
        values.put("content_type", contentType);
        // only positive indices are reported
        if (episodeIndex > 0) {
            values.put("episode_index", episodeIndex);
        }
        sendEvent(context, "detail_button_click", values);
    }

    @Override
    public void reportDetailRecommendCartoon(Context context, String contentType, int cartoonId, String resultContentType, int resultCartoonId) {
        Map<String, Object> values = new HashMap<>();
        // A fixed type, as in reportDetailGuessLike.
        values.put("type", "recommend_cartoon");
        values.put("cartoon", cartoonId);
        values.put("content_type", contentType);
        values.put("result_cartoon", resultCartoonId);
        values.put("result_content_type", resultContentType);
        sendEvent(context, "detail_button_click", values);
    }

    @Override
    public void reportReadBuyVip(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        // The read_button_click methods all send cartoon, episode, content_type and a constant
        // "type". Only that type value shows which reader button was pressed.
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        values.put("type", "buy_vip");
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadRecharge(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        // recharge, points and close are all sent as read_pay_failed_dialog, and the "type"
        // constant tells the dialog choices apart.
        values.put("type", "recharge");
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        sendEvent(context, "read_pay_failed_dialog", values);
    }

    @Override
    public void reportReadPoints(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("type", "points");
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        sendEvent(context, "read_pay_failed_dialog", values);
    }

    @Override
    public void reportReadAutoPay(Context context, int autoPayEnable, int cartoonId, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        // autoPayEnable is passed through as an int with no range check.
        values.put("auto_pay", autoPayEnable);
        values.put("content_type", contentType);
        sendEvent(context, "read_auto_pay", values);
    }

    @Override
    public void reportRankingCartoon(Context context, int rankType, int cartoonId) {
        Map<String, Object> values = new HashMap<>();
        // The rank type is sent under "type", matching rank_type_click, so both ranking events can
        // be grouped by the same key.
        values.put("type", rankType);
        values.put("cartoon", cartoonId);
        sendEvent(context, "rank_cartoon_click", values);
    }

    @Override
    public void reportReadPreviousEpisode(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        // previous_episode and next_episode differ only in this constant.
        values.put("type", "previous_episode");
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadNextEpisode(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        values.put("type", "next_episode");
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadClose(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        // The third choice in the read_pay_failed_dialog group.
        values.put("type", "close");
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        sendEvent(context, "read_pay_failed_dialog", values);
    }

    @Override
    public void reportReadTopShare(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        // top_share and share are separate type values under the same read_button_click event.
        values.put("type", "top_share");
        values.put("content_type", contentType);
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadShare(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("type", "share");
        values.put("content_type", contentType);
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadLike(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("type", "like");
        values.put("content_type", contentType);
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadGuessLike(Context context, String contentType, int cartoonId, int episodeIndex, String resultContentType, int resultCartoonId) {
        Map<String, Object> values = new HashMap<>();
        // This reader-side guess-like click is sent as detail_button_click with type "guess_like",
        // like reportDetailGuessLike. The added "episode" key is what sets it apart.
        values.put("type", "guess_like");
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        values.put("result_cartoon", resultCartoonId);
        values.put("result_content_type", resultContentType);
        sendEvent(context, "detail_button_click", values);
    }

    @Override
    public void reportReadCommend(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        // The type value here is "comment".
        values.put("type", "comment");
        values.put("content_type", contentType);
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadBuyAll(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("type", "buy_all");
        values.put("content_type", contentType);
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadUnlockByRice(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        // unlock_by_rice and unlock_by_ad differ only in this constant, as does buy_by_rice
        // further down.
        values.put("type", "unlock_by_rice");
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadUnlockByAd(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        values.put("type", "unlock_by_ad");
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadPaging(Context context, int clickTurnCount, String contentType) {
        Map<String, Object> values = new HashMap<>();
        // The page-turn click count is sent as given.
        values.put("click_turn", clickTurnCount);
        values.put("content_type", contentType);
        sendEvent(context, "read_click_turn_page", values);
    }

    @Override
    public void reportReadColor(Context context, String colorName, String contentType) {
        Map<String, Object> values = new HashMap<>();
        // The colour name string is sent as given, with no mapping.
        values.put("color", colorName);
        values.put("content_type", contentType);
        sendEvent(context, "read_color_selected", values);
    }

    @Override
    public void reportReadFontSize(Context context, int fontSize, String contentType) {
        Map<String, Object> values = new HashMap<>();
        // The font size goes as an int along with the content type.
        values.put("font_size", fontSize);
        values.put("content_type", contentType);
        sendEvent(context, "read_font_size_changed", values);
    }

    @Override
    public void reportReadBuyByRice(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        values.put("type", "buy_by_rice");
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadPlayError(Context context, int cartoonId, int episodeIndex, String msg) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("error_message", msg);
        sendEvent(context, "sound_fiction_play_error", values);
    }

    @Override
    public void reportReadPictureSizeError(Context context, int cartoonId, int episodeIndex, int widthIsZero, int heightIsZero, int index, String picUrl) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("width_is_zero", widthIsZero);
        values.put("height_is_zero", heightIsZero);
        values.put("index", index);
        values.put("url", picUrl);
        sendEvent(context, "read_comic_picture_size", values);
    }

    @Override
    public void reportReadBatchBuy(Context context, int cartoonId, int episodeIndex, int buyCount, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("content_type", contentType);
        // buyCount becomes part of the type string. For example, buyCount 10 gives "batch_buy_10"
        // and -1 gives "batch_buy_-1", so each batch size shows up as its own type value.
        values.put("type", "batch_buy_" + buyCount);
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadBottomReward(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        // bottom_reward and bottom_like are separate from the share and like buttons above.
        values.put("type", "bottom_reward");
        values.put("content_type", contentType);
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportReadBottomLike(Context context, int cartoonId, int episodeIndex, String contentType) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        values.put("episode", episodeIndex);
        values.put("type", "bottom_like");
        values.put("content_type", contentType);
        sendEvent(context, "read_button_click", values);
    }

    @Override
    public void reportSoundFictionPlayDuration(Context context, int cartoonId, long duration) {
        Map<String, Object> values = new HashMap<>();
        values.put("cartoon", cartoonId);
        // The long duration is boxed as a Long. No unit is applied here; the value is sent as the
        // caller gives it.
        values.put("play_duration", duration);
        sendEvent(context, "sound_fiction_play_duration", values);
    }

    @Override
    public void reportSoundFictionPlayTrack(Context context, int episodeId, int playDuration, int playedSeconds, long startAt, int playType) {
        Map<String, Object> values = new HashMap<>();
        values.put("episode", episodeId);
        values.put("play_duration", playDuration);
        values.put("played_secs", playedSeconds);
        values.put("start_at", startAt);
        values.put("play_type", playType);
        sendEvent(context, "sound_fiction_episode_play_info_track", values);

    }

    @Override
    public void reportComicPictureLoadError(Context context, String picUrl, Throwable throwable) {
        Map<String, Object> values = new HashMap<>();
        // The url key is always added, even when picUrl is null or empty, because HashMap accepts
        // null values.
        values.put("url", picUrl);
        // error_message is added only when there is a throwable. If getMessage() returns null, the
        // key is still present with a null value.
        if (throwable != null) {
            values.put("error_message", throwable.getMessage());
        }
        // The empty check comes first, so startsWith is never called on a null picUrl.
        if (TextUtils.isEmpty(picUrl)) {
            values.put("url_type", "url_unknown");
        } else if (picUrl.startsWith("http")) {
            values.put("url_type", "url_net");
        } else {
            values.put("url_type", "url_local");
        }
        sendEvent(context, "comic_picture_load_failed", values);
    }

    @Override
    public void reportRechargeFrom(Context context, String source) {
        Map<String, Object> values = new HashMap<>();
        // The source string is sent as given under recharge_source.
        values.put("source", source);
        sendEvent(context, "recharge_source", values);
    }

    @Override
    public void reportRechargeStatus(Context context, int status) {
        Map<String, Object> values = new HashMap<>();
        // The int status is sent as given under recharge_status.
        values.put("status", status);
        sendEvent(context, "recharge_status", values);
    }

    @Override
    public void reportGenderSelect(Context context, String gender) {
        Map<String, Object> values = new HashMap<>();
        // The gender string is sent as the user chose it.
        values.put("gender", gender);
        sendEvent(context, "gender_guide_gender_select", values);
    }

    @Override
    public void reportMyCenter(Context context, String type) {
        Map<String, Object> values = new HashMap<>();
        // The person-centre button is identified only by the caller's type string.
        values.put("type", type);
        sendEvent(context, "person_center_button_click", values);
    }

    @Override
    public void reportAd(Context context, String type, String vendor) {
        Map<String, Object> values = new HashMap<>();
        // type is added even when null or empty. Only vendor is checked.
        values.put("type", type);
        // ad_vendor is left out for a null or empty vendor rather than sent blank.
        if (!TextUtils.isEmpty(vendor)) {
            values.put("ad_vendor", vendor);
        }
        sendEvent(context, "ad_event", values);
    }

    @Override
    public void reportGenericAd(Context context, String type, String vendor, String event) {
        // event name: generic_ad_<vendor>_<type>_<event>
        StringBuilder sb = new StringBuilder();
        // Each empty part is replaced, so the name never has an empty segment. For example, vendor
        // "x", an empty type and event "show" give "generic_ad_x_unknownType_show".
        sb.append("generic_ad_");
        // TextUtils.isEmpty treats null and "" alike, so either one becomes the placeholder.
        if (TextUtils.isEmpty(vendor)) {
            sb.append("unknownVendor");
        } else {
            sb.append(vendor);
        }
        sb.append("_");
        // Same rule for type, which makes up the middle segment.
        if (TextUtils.isEmpty(type)) {
            sb.append("unknownType");
        } else {
            sb.append(type);
        }
        sb.append("_");
        // Same rule for event, which makes up the last segment.
        if (TextUtils.isEmpty(event)) {
            sb.append("unknownEvent");
        } else {
            sb.append(event);
        }
        // All three values are folded into the event name, so no map is sent. Each distinct
        // vendor, type and event combination therefore becomes its own event name.
        sendEvent(context, sb.toString(), null);
    }

    @Override
    public void reportRewardShow(Context context, int cartoonId) {
        Map<String, Object> values = new HashMap<>();
        // Only the cartoon id goes with reward_show.
        values.put("cartoon", cartoonId);
        sendEvent(context, "reward_show", values);
    }
}
