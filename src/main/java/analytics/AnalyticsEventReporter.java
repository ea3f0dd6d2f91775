/*
 * Turns each user action in the app into one app event. Every report method packs its arguments
 * into a Bundle under fixed keys, then hands a fixed event name and that Bundle to logAppEvent,
 * which forwards both to a single shared AppEventsLogger. Many methods share one event name, such
 * as read_button_click, detail_button_click or read_pay_failed_dialog, and are told apart only by
 * the "type" value they store, so a new action that reuses an event name needs a type value not
 * yet used under it. The logger is the only state, and no call order is required because whichever
 * event comes first creates it.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;

public class AnalyticsEventReporter implements EventReporter {

    /**
     * Null until the first event. After that it stays bound to the Context given on that first
     * call, and contexts passed to later calls are only handed along, never used to build another
     * logger. It is read and written only inside the synchronized logAppEvent.
     */
    private AppEventsLogger logger;

    // The logger is created lazily on first use and reused for all later events
    private synchronized void logAppEvent(Context context, String name, Bundle params) {
        // The method is synchronized on this reporter, so two threads sending their first events
        // at once cannot both see null here. At most one logger is created per reporter instance.
        if (logger == null) {
            logger = AppEventsLogger.newLogger(context);
        }

        // params may be null, as reportBookShelfPoint passes. Every other method passes a Bundle
        // built for that single call and keeps no reference to it afterwards.
        logger.logEvent(name, params);
    }

    /**
     * Register, login and logout share one layout: the caller's eventName goes under "type" and
     * the user id under "1kxunID". The three differ only in the event name passed on.
     */
    @Override
    public void reportRegister(Context context, String eventName, int userId) {
        // The number given to Bundle is only a starting capacity. The Bundle grows as keys are
        // put, so the figures in these constructors do not limit how many keys a method sends.
        Bundle bundle = new Bundle(2);
        bundle.putString("type", eventName);
        bundle.putInt("1kxunID", userId);
        logAppEvent(context, "register", bundle);
    }

    /**
     * Same keys as reportRegister, sent as the login event.
     */
    @Override
    public void reportLogin(Context context, String eventName, int userId) {
        Bundle bundle = new Bundle(2);
        bundle.putString("type", eventName);
        bundle.putInt("1kxunID", userId);
        logAppEvent(context, "login", bundle);
    }

    /**
     * transactionId goes under "id" and productId under "type", not under a product key. The price
     * goes out as a double under "revenue" together with its currency string, and the user id uses
     * the same key as the account events.
     */
    @Override
    public void reportPurchase(Context context, String transactionId, String productId, double price, String currency, int userId) {
        Bundle bundle = new Bundle(5);
        bundle.putString("id", transactionId);
        bundle.putString("type", productId);
        bundle.putDouble("revenue", price);
        bundle.putString("currency", currency);
        bundle.putInt("1kxunID", userId);
        logAppEvent(context, "purchase", bundle);
    }

    /**
     * Mirrors reportLogin with the logout event name.
     */
    @Override
    public void reportLogout(Context context, String eventName, int userId) {
        Bundle bundle = new Bundle(2);
        bundle.putString("type", eventName);
        bundle.putInt("1kxunID", userId);
        logAppEvent(context, "logout", bundle);
    }

    /**
     * Carries only the "type" key; unlike the account events, no user id is attached.
     */
    @Override
    public void reportMyCenter(Context context, String eventName) {
        Bundle bundle = new Bundle(1);
        bundle.putString("type", eventName);
        logAppEvent(context, "person_center_button_click", bundle);
    }

    /**
     * The reading-screen buttons all go to read_button_click with the cartoon, episode and
     * content_type keys, and differ only by a literal "type" value, here bottom_reward. The order
     * in which keys are put makes no difference to the Bundle.
     */
    @Override
    public void reportReadBottomReward(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(3);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("type", "bottom_reward");
        bundle.putString("content_type", contentType);
        logAppEvent(context, "read_button_click", bundle);
    }

    /**
     * Unlike the other reading events, this one has its own event name and no "type" key.
     * isAutoPay is sent as given, as an int under auto_pay, with no check of its range.
     */
    @Override
    public void reportReadAutoPay(Context context, int isAutoPay, int cartoon, String contentType) {
        Bundle bundle = new Bundle(2);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("auto_pay", isAutoPay);
        bundle.putString("content_type", contentType);
        logAppEvent(context, "read_auto_pay",bundle);
    }

    /**
     * The payment-failed dialog's choices (points, recharge and close) share
     * read_pay_failed_dialog. They carry the same three keys as the reading button events, only
     * under a different event name.
     */
    @Override
    public void reportReadPoints(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(4);
        bundle.putString("type", "points");
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", contentType);
        logAppEvent(context, "read_pay_failed_dialog", bundle);
    }

    /**
     * Sends type buy_vip under read_button_click.
     */
    @Override
    public void reportReadBuyVip(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(4);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", contentType);
        bundle.putString("type", "buy_vip");
        logAppEvent(context, "read_button_click", bundle);
    }

    /**
     * Same layout as reportReadPoints, with type recharge.
     */
    @Override
    public void reportReadRecharge(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(3);
        bundle.putString("type", "recharge");
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", contentType);
        logAppEvent(context, "read_pay_failed_dialog", bundle);
    }

    /**
     * Sends type buy_all under read_button_click.
     */
    @Override
    public void reportReadBuyAll(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(4);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", contentType);
        bundle.putString("type", "buy_all");
        logAppEvent(context, "read_button_click", bundle);
    }

    @Override
    public void reportReadTopShare(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(3);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("type", "top_share");
        bundle.putString("content_type", contentType);
        logAppEvent(context, "read_button_click", bundle);
    }

    /**
     * The close choice of the payment-failed dialog, keyed like points and recharge.
     */
    @Override
    public void reportReadClose(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(3);
        bundle.putString("type", "close");
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", contentType);
        logAppEvent(context, "read_pay_failed_dialog", bundle);
    }

    @Override
    public void reportReadBottomLike(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(3);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("type", "bottom_like");
        bundle.putString("content_type", contentType);
        logAppEvent(context, "read_button_click", bundle);
    }

    /**
     * unlock_by_ad and the rice-based types below are separate values under the same event, so
     * each unlock or purchase path can be counted on its own.
     */
    @Override
    public void reportReadUnlockByAd(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(4);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", contentType);
        bundle.putString("type", "unlock_by_ad");
        logAppEvent(context, "read_button_click", bundle);
    }

    @Override
    public void reportReadBuyByRice(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(4);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", contentType);
        bundle.putString("type", "buy_by_rice");
        logAppEvent(context, "read_button_click", bundle);
    }

    @Override
    public void reportReadLike(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(3);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("type", "like");
        bundle.putString("content_type", contentType);
        logAppEvent(context, "read_button_click", bundle);
    }

    @Override
    public void reportReadShare(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(3);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("type", "share");
        bundle.putString("content_type", contentType);
        logAppEvent(context, "read_button_click", bundle);
    }

    /**
     * Sends type "comment" under read_button_click.
     */
    @Override
    public void reportReadCommend(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(3);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("type", "comment");
        bundle.putString("content_type", contentType);
        logAppEvent(context, "read_button_click", bundle);
    }

    /**
     * unlock_by_rice is a different value from buy_by_rice in reportReadBuyByRice, so the two rice
     * paths stay distinct under one event name.
     */
    @Override
    public void reportReadUnlockByRice(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(4);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", contentType);
        bundle.putString("type", "unlock_by_rice");
        logAppEvent(context, "read_button_click", bundle);
    }

    /**
     * The parameter order differs from the other reading methods: the old content type comes first
     * and the new one comes after episode. cartoon, episode and content_type describe the title
     * being read, while the result_ keys describe the recommended one. For example, reading
     * cartoon 12, episode 3 and tapping cartoon 40 sends cartoon 12, episode 3 and result_cartoon
     * 40.
     */
    @Override
    public void reportReadGuessLike(Context context, String oldContentType, int cartoon, int episode,String newContentType, int newCartoon) {
        Bundle bundle = new Bundle(5);
        bundle.putString("type", "guess_like");
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", oldContentType);
        bundle.putInt("result_cartoon", newCartoon);
        bundle.putString("result_content_type", newContentType);
        logAppEvent(context, "read_button_click", bundle);
    }

    /**
     * Same guess_like layout as reportReadGuessLike, but sent as detail_button_click and without
     * an episode key.
     */
    @Override
    public void reportDetailGuessLike(Context context, String oldContentType, int cartoon,String newContentType, int newCartoon) {
        Bundle bundle = new Bundle(5);
        bundle.putString("type", "guess_like");
        bundle.putInt("cartoon", cartoon);
        bundle.putString("content_type", oldContentType);
        bundle.putInt("result_cartoon", newCartoon);
        bundle.putString("result_content_type", newContentType);
        logAppEvent(context, "detail_button_click", bundle);
    }

    /**
     * Identical to reportDetailGuessLike except for the type value recommend_cartoon.
     */
    @Override
    public void reportDetailRecommendCartoon(Context context, String oldContentType, int cartoon,String newContentType, int newCartoon) {
        Bundle bundle = new Bundle(5);
        bundle.putString("type", "recommend_cartoon");
        bundle.putInt("cartoon", cartoon);
        bundle.putString("content_type", oldContentType);
        bundle.putInt("result_cartoon", newCartoon);
        bundle.putString("result_content_type", newContentType);
        logAppEvent(context, "detail_button_click", bundle);
    }

    /**
     * Unlike the other detail events, the "type" value comes from the caller's buttonName.
     * Whatever value the caller chooses therefore lands under detail_button_click alongside
     * guess_like and recommend_cartoon.
     */
    @Override
    public void reportDetailEvent(Context context, String buttonName, String contentType, int cartoon, int episodeIndex) {
        Bundle bundle = new Bundle(1);
        bundle.putString("type", buttonName);
        bundle.putInt("cartoon", cartoon);
        bundle.putString("content_type", contentType);
        // An index of zero or less leaves episode_index out entirely. Note that this key is named
        // episode_index, while the reading events use "episode".
        if (episodeIndex > 0) {
            bundle.putInt("episode_index", episodeIndex);
        }
        logAppEvent(context, "detail_button_click", bundle);
    }

    /**
     * The home events key ints under "category" and "section". home_cartoon_click is the only one
     * of them that also names a cartoon and a content type.
     */
    @Override
    public void reportHomeCartoonClick(Context context, int categoryId, int sectionId, String contentType, int cartoonId) {
        Bundle bundle = new Bundle(4);
        bundle.putInt("category", categoryId);
        bundle.putInt("section", sectionId);
        bundle.putString("content_type", contentType);
        bundle.putInt("cartoon", cartoonId);
        logAppEvent(context, "home_cartoon_click", bundle);
    }

    /**
     * Sends only the category and section ids, with no cartoon.
     */
    @Override
    public void reportHomeSectionChange(Context context, int categoryId, int sectionId) {
        Bundle bundle = new Bundle(2);
        bundle.putInt("category", categoryId);
        bundle.putInt("section", sectionId);
        logAppEvent(context, "home_section_content_change", bundle);
    }

    @Override
    public void reportHomeCategory(Context context, int categoryId) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("category", categoryId);
        logAppEvent(context, "home_type_click", bundle);
    }

    /**
     * navId goes under "nav" and the title under nav_name, so both the id and a readable label are
     * sent.
     */
    @Override
    public void reportHomeNavButtonClick(Context context, int navId, int categoryId, String title) {
        Bundle bundle = new Bundle(2);
        bundle.putInt("category", categoryId);
        bundle.putInt("nav", navId);
        bundle.putString("nav_name", title);
        logAppEvent(context, "home_navbutton_click", bundle);
    }

    /**
     * In the category events, "type" holds the channel id as an int, not a string as in the
     * reading events. A query on "type" across event names has to allow for both kinds of value.
     */
    @Override
    public void reportSpecialCartoon(Context context, int channelId, int tag, int cartoon) {
        Bundle bundle = new Bundle(3);
        bundle.putInt("type", channelId);
        bundle.putInt("tag", tag);
        bundle.putInt("cartoon", cartoon);
        logAppEvent(context, "category_cartoon_click", bundle);
    }

    /**
     * Same int "type" as reportSpecialCartoon, plus the tag but no cartoon.
     */
    @Override
    public void reportSpecialTag(Context context, int channelId, int tag) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("type", channelId);
        bundle.putInt("tag", tag);
        logAppEvent(context, "category_tag_click", bundle);
    }

    /**
     * Sends only the channel id, the least detailed of the three category events.
     */
    @Override
    public void reportSpecialChannel(Context context, int channelId) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("type", channelId);
        logAppEvent(context, "category_type_click", bundle);
    }

    /**
     * The episode navigation buttons also go to read_button_click, with types previous_episode and
     * next_episode.
     */
    @Override
    public void reportReadPreviousEpisode(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(4);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", contentType);
        bundle.putString("type", "previous_episode");
        logAppEvent(context, "read_button_click", bundle);
    }

    @Override
    public void reportReadNextEpisode(Context context, int cartoon, int episode, String contentType) {
        Bundle bundle = new Bundle(4);
        bundle.putInt("cartoon", cartoon);
        bundle.putInt("episode", episode);
        bundle.putString("content_type", contentType);
        bundle.putString("type", "next_episode");
        logAppEvent(context, "read_button_click", bundle);
    }

    /**
     * The only event sent with no parameters; logAppEvent passes the null straight to the logger.
     */
    @Override
    public void reportBookShelfPoint(Context context) {
        logAppEvent(context, "book_shelf_point_click", null);
    }

    /**
     * Every book-shelf event keys the shelf feature as feature_name. Most add content_type, and
     * those where a title is opened also add cartoon.
     */
    @Override
    public void reportBookShelfFeature(Context context, String feature) {
        Bundle bundle = new Bundle(1);
        bundle.putString("feature_name", feature);
        logAppEvent(context, "book_shelf_feature_click", bundle);
    }

    @Override
    public void reportBookShelfGoAndSee(Context context, String feature, String contentType) {
        Bundle bundle = new Bundle(2);
        bundle.putString("feature_name", feature);
        bundle.putString("content_type", contentType);
        logAppEvent(context, "book_shelf_go_and_see_click", bundle);
    }

    @Override
    public void reportBookShelfContentType(Context context, String feature, String contentType) {
        Bundle bundle = new Bundle(2);
        bundle.putString("feature_name", feature);
        bundle.putString("content_type", contentType);
        logAppEvent(context, "book_shelf_content_type_click", bundle);
    }

    /**
     * Content click and keep-watching send the same three keys and differ only in event name.
     */
    @Override
    public void reportBookShelfContentClick(Context context, String feature, String contentType, int cartoonId) {
        Bundle bundle = new Bundle(3);
        bundle.putString("feature_name", feature);
        bundle.putString("content_type", contentType);
        bundle.putInt("cartoon", cartoonId);
        logAppEvent(context, "book_shelf_content_click", bundle);
    }

    @Override
    public void reportBookShelfKeepWatching(Context context, String feature, String contentType, int cartoonId) {
        Bundle bundle = new Bundle(3);
        bundle.putString("feature_name", feature);
        bundle.putString("content_type", contentType);
        bundle.putInt("cartoon", cartoonId);
        logAppEvent(context, "book_shelf_keep_watching_click", bundle);
    }

    @Override
    public void reportBookShelfLoginTips(Context context, String feature, String contentType) {
        Bundle bundle = new Bundle(2);
        bundle.putString("feature_name", feature);
        bundle.putString("content_type", contentType);
        logAppEvent(context, "book_shelf_login_tips_click", bundle);
    }

    /**
     * Uses the same result_ keys as the guess_like events, but with no starting cartoon: only the
     * shelf feature and its content type.
     */
    @Override
    public void reportBookShelfRecommend(Context context, String feature, String contentType, String newContentType, int newCartoonId) {
        Bundle bundle = new Bundle(4);
        bundle.putString("feature_name", feature);
        bundle.putString("content_type", contentType);
        bundle.putString("result_content_type", newContentType);
        bundle.putInt("result_cartoon", newCartoonId);
        logAppEvent(context, "book_shelf_recommend_click", bundle);
    }

    /**
     * The three reader-setting events each store the chosen value (font_size as an int, color as a
     * string, click_turn as an int) with the content type, and none of them sends a cartoon or
     * episode.
     */
    @Override
    public void reportReadFontSize(Context context, int fontSize, String contentType) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("font_size", fontSize);
        bundle.putString("content_type",contentType);
        logAppEvent(context, "read_font_size_changed", bundle);
    }

    @Override
    public void reportReadColor(Context context, String color, String contentType) {
        Bundle bundle = new Bundle(1);
        bundle.putString("color", color);
        bundle.putString("content_type",contentType);
        logAppEvent(context, "read_color_selected", bundle);
    }

    @Override
    public void reportReadPaging(Context context, int clickTurn, String contentType) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("click_turn", clickTurn);
        bundle.putString("content_type",contentType);
        logAppEvent(context, "read_click_turn_page", bundle);
    }

    /**
     * Sends only the cartoon id, taken from cid.
     */
    @Override
    public void reportRewardShow(Context context, int cid) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("cartoon", cid);
        logAppEvent(context, "reward_show", bundle);
    }

    /**
     * The gender string is sent exactly as the caller gives it.
     */
    @Override
    public void reportGenderSelect(Context context, String gender) {
        Bundle bundle = new Bundle(1);
        bundle.putString("gender", gender);
        logAppEvent(context, "gender_guide_gender_select", bundle);
    }

    /**
     * A null or empty vendor leaves ad_vendor out, so the event then carries "type" alone.
     */
    @Override
    public void reportAd(Context context, String type, String vendor) {
        Bundle bundle = new Bundle(2);
        bundle.putString("type", type);
        if (!TextUtils.isEmpty(vendor)){
            bundle.putString("ad_vendor", vendor);
        }
        logAppEvent(context, "ad_event", bundle);
    }

    /**
     * Unlike reportAd, the vendor is stored without an emptiness check, so a null or empty vendor
     * is still put under ad_vendor.
     */
    @Override
    public void reportGenericAd(Context context, String type, String vendor, String event) {
        Bundle bundle = new Bundle(2);
        bundle.putString("type", type);
        // ad_vendor is the same key reportAd uses.
        bundle.putString("ad_vendor", vendor);
        bundle.putString("event", event);
        logAppEvent(context, "generic_ad", bundle);
    }

    /**
     * The ranking events reuse "type" for the ranking id as an int, as the category events do.
     */
    @Override
    public void reportRankingCartoon(Context context, int rankingId, int cartoon) {
        Bundle bundle = new Bundle(2);
        bundle.putInt("type", rankingId);
        bundle.putInt("cartoon", cartoon);
        logAppEvent(context, "rank_cartoon_click", bundle);
    }

    @Override
    public void reportRankingChannel(Context context, int rankingId) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("type", rankingId);
        logAppEvent(context, "rank_type_click", bundle);
    }

    /**
     * playedDuration is sent under played_secs, and startPosition, the only long here, under
     * start_at. No cartoon key is included, only the episode.
     */
    @Override
    public void reportSoundFictionPlayTrack(Context context, int episode, int playDuration, int playedDuration, long startPosition, int playType) {
        Bundle bundle = new Bundle(2);
        bundle.putInt("episode", episode);
        bundle.putInt("play_duration", playDuration);
        bundle.putInt("played_secs", playedDuration);
        bundle.putLong("start_at", startPosition);
        bundle.putInt("play_type", playType);
        logAppEvent(context, "sound_fiction_episode_play_info_track", bundle);
    }

    /**
     * The duration is sent as a long under play_duration, the same key name the track event uses
     * for an int.
     */
    @Override
    public void reportSoundFictionPlayDuration(Context context, int cid, long duration) {
        Bundle bundle = new Bundle(2);
        bundle.putInt("cartoon", cid);
        bundle.putLong("play_duration", duration);
        logAppEvent(context, "sound_fiction_play_duration", bundle);
    }

    /**
     * The count is folded into the type string, so each batch size becomes its own type value:
     * count 10 gives "batch_buy_10", and count 0 gives "batch_buy_0".
     */
    @Override
    public void reportReadBatchBuy(Context context, int cid, int episodeIndex, int count, String contentType) {
        Bundle bundle = new Bundle(4);
        bundle.putInt("cartoon", cid);
        bundle.putInt("episode", episodeIndex);
        bundle.putString("content_type", contentType);
        bundle.putString("type", "batch_buy_" + count);
        logAppEvent(context, "read_button_click", bundle);
    }

    /**
     * The source string goes under "source" unchanged.
     */
    @Override
    public void reportRechargeFrom(Context context, String from) {
        Bundle bundle = new Bundle(1);
        bundle.putString("source", from);
        logAppEvent(context, "recharge_source", bundle);
    }

    /**
     * The status int is sent as is, with no mapping.
     */
    @Override
    public void reportRechargeStatus(Context context, int status) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("status", status);
        logAppEvent(context, "recharge_status", bundle);
    }

    /**
     * Despite the reading-style method name, this goes to sound_fiction_play_error, with the error
     * text under error_message.
     */
    @Override
    public void reportReadPlayError(Context context, int cid, int episode, String error){
        Bundle bundle = new Bundle(2);
        bundle.putInt("cartoon", cid);
        bundle.putInt("episode", episode);
        bundle.putString("error_message", error);
        logAppEvent(context, "sound_fiction_play_error", bundle);
    }

    /**
     * A Throwable with no message still adds error_message, with a null value, while a null
     * throwable adds nothing. The url itself is stored even when it is null or empty.
     */
    @Override
    public void reportComicPictureLoadError(Context context, String url, Throwable throwable) {
        Bundle bundle = new Bundle(3);
        bundle.putString("url", url);
        if (throwable != null) {
            bundle.putString("error_message", throwable.getMessage());
        }
        if (TextUtils.isEmpty(url)) {
            bundle.putString("url_type", "url_unknown");
        } else if (url.startsWith("http")) {
            bundle.putString("url_type", "url_net");
        } else {
            bundle.putString("url_type", "url_local");
        }
        logAppEvent(context, "comic_picture_load_failed", bundle);
    }

    /**
     * Only whether each dimension is zero is reported, not the dimensions themselves: width 0 and
     * height 480 send width_is_zero true and height_is_zero false. chapterId goes under the same
     * "episode" key the reading events use.
     */
    @Override
    public void reportReadPictureSizeError(Context context, int cartoonId, int chapterId, int width, int height, int index, String url) {
        Bundle bundle = new Bundle(6);
        bundle.putInt("cartoon", cartoonId);
        bundle.putInt("episode",chapterId);
        bundle.putBoolean("width_is_zero",width == 0);
        bundle.putBoolean("height_is_zero",height == 0);
        bundle.putInt("index",index);
        bundle.putString("url", url);
        logAppEvent(context, "read_comic_picture_size", bundle);
    }
}
