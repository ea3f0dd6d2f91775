/*
 * Declares the analytics callbacks app code invokes for reading, browsing, account, payment, ad
 * and error events. Each method takes an Android Context plus event fields and returns nothing, so
 * callers get no result or failure signal. DefaultEventReporter implements them by building one
 * JSON payload per call and posting it.
 */
package analytics;

import android.content.Context;

/**
 * Every method returns void; an implementation such as DefaultEventReporter handles any failure
 * itself rather than passing it back to the caller.
 */
public interface EventReporter {
    void reportRankingChannel(Context context, int ranking_id);
    void reportReadUnlockByAd(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportReadNextEpisode(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportBookShelfKeepWatching(Context context, String channel, String content_type, int cartoon_id);
    void reportHomeCartoonClick(Context context, int category_id, int section_id, String content_type, int cartoon_id);
    void reportBookShelfFeature(Context context, String channel);
    void reportReadBottomReward(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportRewardShow(Context context, int cartoon_id);
    void reportGenderSelect(Context context, String gender);
    void reportReadBatchBuy(Context context, int cartoon_id, int episode_id, int amount, String cartoon_type);
    void reportReadPaging(Context context, int paging, String cartoon_type);
    void reportReadUnlockByRice(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportBookShelfContentClick(Context context, String channel, String content_type, int cartoon_id);
    /**
     * The type string is sent as the event type on the register page. reportLogin and reportLogout
     * pass theirs the same way.
     */
    void reportRegister(Context context, String type, int userId);
    void reportReadCommend(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportSpecialTag(Context context, int channel_id, int tag_id);
    void reportHomeSectionChange(Context context, int category_id, int new_section_id);
    void reportReadPreviousEpisode(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportDetailRecommendCartoon(Context context, String cartoon_type, int cartoon_id,
                                      String result_cartoon_type, int result_cartoon_id);
    void reportReadShare(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportHomeCategory(Context context, int category_id);
    void reportLogin(Context context, String type, int userId);
    void reportSpecialCartoon(Context context, int channel_id, int tag_id, int cartoon_id);
    void reportSoundFictionPlayTrack(Context context, int track_id, int duration, int played_seconds, long start_ts, int play_type);
    void reportReadBuyVip(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportDetailGuessLike(Context context, String cartoon_type, int cartoon_id,
                               String result_cartoon_type, int result_cartoon_id);
    void reportReadAutoPay(Context context, int auto_pay, int cartoon_id, String cartoon_type);
    void reportLogout(Context context, String type, int userId);
    void reportBookShelfGoAndSee(Context context, String channel, String content_type);
    void reportBookShelfRecommend(Context context, String channel, String cartoon_type,
                                  String result_cartoon_type, int result_cartoon_id);
    /**
     * Only the type is sent in DefaultEventReporter; no other fields are attached.
     */
    void reportMyCenter(Context context, String type);
    void reportReadBuyAll(Context context, int cartoon_id, int episode_id, String cartoon_type);
    /**
     * In DefaultEventReporter, episode_index is reported only when it is greater than zero, so
     * callers can pass 0 to mean none.
     */
    void reportDetailEvent(Context context, String type, String content_type, int cartoon_id, int episode_index);
    void reportRankingCartoon(Context context, int ranking_id, int cartoon_id);
    void reportReadFontSize(Context context, int font_size, String cartoon_type);
    /**
     * ad_vendor may be null or empty; DefaultEventReporter then sends the event without a vendor
     * field.
     */
    void reportAd(Context context, String type, String ad_vendor);
    void reportBookShelfLoginTips(Context context, String channel, String content_type);
    /**
     * price must be a finite number; DefaultEventReporter silently drops the event when it is NaN
     * or infinite.
     */
    void reportPurchase(Context context, String itemId, String type, double price, String currencyId, int userId);
    void reportReadColor(Context context, String color, String cartoon_type);
    void reportRechargeFrom(Context context, String from);
    void reportSpecialChannel(Context context, int channel_id);
    /**
     * Unlike reportAd, a null ad_vendor or extra simply drops that key in DefaultEventReporter.
     */
    void reportGenericAd(Context context, String type, String ad_vendor, String extra);
    void reportReadClose(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportReadBottomLike(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportReadTopShare(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportRechargeStatus(Context context, int status);
    void reportReadPlayError(Context context, int cartoon_id, int episode_id, String error_message);
    void reportReadPoints(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportSoundFictionPlayDuration(Context context, int cartoon_id, long play_duration);
    void reportHomeNavButtonClick(Context context, int nav_id, int category_id, String button_name);
    void reportBookShelfPoint(Context context);
    void reportReadBuyByRice(Context context, int cartoon_id, int episode_id, String cartoon_type);
    void reportReadPictureSizeError(Context context, int cartoon_id, int episode_id, int width, int height, int index, String url);
    void reportReadLike(Context context, int cartoon_id, int episode_id, String cartoon_type);
    /**
     * t may be null; DefaultEventReporter then reports only the url.
     */
    void reportComicPictureLoadError(Context context, String url, Throwable t);
    void reportReadGuessLike(Context context, String cartoon_type, int cartoon_id, int episode_id,
                             String result_cartoon_type, int result_cartoon_id);
    void reportBookShelfContentType(Context context, String channel, String content_type);
    void reportReadRecharge(Context context, int cartoon_id, int episode_id, String cartoon_type);
}
