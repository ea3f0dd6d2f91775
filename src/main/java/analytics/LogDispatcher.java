/*
 * Sends each analytics event to a fixed set of reporters. A static list is filled once, when the
 * class is initialised, with three EventReporter instances in a set order. Every public static
 * method then walks that list and calls the reporter method of the same name, passing its
 * arguments unchanged and in the same order. The dispatcher keeps no other state, does no
 * filtering or checking, and returns nothing, so a caller needs only a Context and the event
 * values.
 */
package analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件上报
 */
public class LogDispatcher {
    /**
     * Holds the reporters in registration order, which is also the order in which every event
     * reaches them. This field must be declared before the static block below. Java runs static
     * initialisers in textual order, so if the field came after the block, register would see a
     * null list and class initialisation would fail.
     */
    private static final List<EventReporter> sinks = new ArrayList<>();

    static {
        // Runs once, on first use of the class and before any report method body executes, so the
        // list is complete before any event is dispatched. Because register is private and is
        // called only here, the list always holds exactly these three reporters, and adding or
        // dropping a destination means changing these lines. The order sets the call order: the
        // default reporter receives each event first and the third reporter receives it last.
        register(new DefaultEventReporter());
        register(new AnalyticsEventReporter());
        register(new AppsFlyerEventReporter());
    }

    /**
     * Every report method uses this same loop. Reporters are called one after another on the
     * caller's thread. If one of them throws, the exception leaves this method and the reporters
     * after it in the list never receive the event. Arguments are not checked here, so a null
     * Context or null String reaches every reporter as given.
     */
    public static void reportLogin(Context context, String type, int userId) {
        for (EventReporter sink : sinks) {
            sink.reportLogin(context, type, userId);
        }
    }

    /**
     * Takes the same type and userId parameters as reportLogin and reportRegister. The three
     * methods differ only in which reporter method they invoke.
     */
    public static void reportLogout(Context context, String type, int userId) {
        for (EventReporter sink : sinks) {
            sink.reportLogout(context, type, userId);
        }
    }

    public static void reportMyCenter(Context context, String type) {
        for (EventReporter sink : sinks) {
            sink.reportMyCenter(context, type);
        }
    }

    /**
     * price is a double and currencyId is a plain String, and both are forwarded unconverted. No
     * rounding, currency validation or sign check happens here, so a zero or negative price
     * reaches the reporters as given.
     */
    public static void reportPurchase(Context context, String itemId, String type, double price, String currencyId, int userId) {
        for (EventReporter sink : sinks) {
            sink.reportPurchase(context, itemId, type, price, currencyId, userId);
        }
    }

    public static void reportRankingCartoon(Context context, int rankingId, int cartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportRankingCartoon(context, rankingId, cartoonId);
        }
    }

    public static void reportRankingChannel(Context context, int rankingId) {
        for (EventReporter sink : sinks) {
            sink.reportRankingChannel(context, rankingId);
        }
    }

    /**
     * autoPay is an int passed through as is. The dispatcher does not restrict it to any set of
     * values.
     */
    public static void reportReadAutoPay(Context context, int autoPay, int cartoonId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadAutoPay(context, autoPay, cartoonId, cartoonType);
        }
    }

    /**
     * amount is forwarded unchanged, so a count of zero or below still reaches every reporter.
     */
    public static void reportReadBatchBuy(Context context, int cartoonId, int episodeId, int amount, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadBatchBuy(context, cartoonId, episodeId, amount, cartoonType);
        }
    }

    public static void reportReadBuyAll(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadBuyAll(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadBuyByRice(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadBuyByRice(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadBuyVip(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadBuyVip(context, cartoonId, episodeId, cartoonType);
        }
    }

    /**
     * Reader-setting events such as paging, colour and font size carry only the new value plus
     * cartoonType, with no cartoon or episode id.
     */
    public static void reportReadPaging(Context context, int paging, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadPaging(context, paging, cartoonType);
        }
    }

    public static void reportReadColor(Context context, String color, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadColor(context, color, cartoonType);
        }
    }

    public static void reportReadCommend(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadCommend(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadFontSize(Context context, int fontSize, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadFontSize(context, fontSize, cartoonType);
        }
    }

    /**
     * Carries two content identities: the one being read (cartoonType, cartoonId, episodeId) and
     * the suggested one (resultCartoonType, resultCartoonId). Both types are String and all the
     * ids are int, so swapping them still compiles. The argument order must be kept exactly when
     * calling.
     */
    public static void reportReadGuessLike(Context context, String cartoonType, int cartoonId, int episodeId, String resultCartoonType, int resultCartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportReadGuessLike(context, cartoonType, cartoonId, episodeId, resultCartoonType, resultCartoonId);
        }
    }

    public static void reportReadLike(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadLike(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadBottomLike(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadBottomLike(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadNextEpisode(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadNextEpisode(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadClose(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadClose(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadPoints(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadPoints(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadRecharge(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadRecharge(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadPreviousEpisode(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadPreviousEpisode(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadBottomReward(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadBottomReward(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadShare(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadShare(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportReadTopShare(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadTopShare(context, cartoonId, episodeId, cartoonType);
        }
    }

    public static void reportAd(Context context, String type, String adVendor) {
        for (EventReporter sink : sinks) {
            sink.reportAd(context, type, adVendor);
        }
    }

    public static void reportReadUnlockByAd(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadUnlockByAd(context, cartoonId, episodeId, cartoonType);
        }
    }

    /**
     * The last argument here is an error message rather than the cartoonType its neighbours take.
     * Both are String, so the compiler will not catch a mix-up between them.
     */
    public static void reportReadPlayError(Context context, int cartoonId, int episodeId, String errorMessage) {
        for (EventReporter sink : sinks) {
            sink.reportReadPlayError(context, cartoonId, episodeId, errorMessage);
        }
    }

    public static void reportReadUnlockByRice(Context context, int cartoonId, int episodeId, String cartoonType) {
        for (EventReporter sink : sinks) {
            sink.reportReadUnlockByRice(context, cartoonId, episodeId, cartoonType);
        }
    }

    /**
     * startTs is a long, unlike the int values beside it, and is handed on without narrowing.
     */
    public static void reportSoundFictionPlayTrack(Context context, int trackId, int duration, int playedSeconds, long startTs, int playType) {
        for (EventReporter sink : sinks) {
            sink.reportSoundFictionPlayTrack(context, trackId, duration, playedSeconds, startTs, playType);
        }
    }

    /**
     * status is an int forwarded without interpretation. Any value, including zero or a negative
     * one, reaches the reporters.
     */
    public static void reportRechargeStatus(Context context, int status) {
        for (EventReporter sink : sinks) {
            sink.reportRechargeStatus(context, status);
        }
    }

    /**
     * playDuration is a long and goes to the sinks at full width.
     */
    public static void reportSoundFictionPlayDuration(Context context, int cartoonId, long playDuration) {
        for (EventReporter sink : sinks) {
            sink.reportSoundFictionPlayDuration(context, cartoonId, playDuration);
        }
    }

    /**
     * from is a free-form String with no check against a known set of sources.
     */
    public static void reportRechargeFrom(Context context, String from) {
        for (EventReporter sink : sinks) {
            sink.reportRechargeFrom(context, from);
        }
    }

    /**
     * Bookshelf events share the channel and contentType Strings. This one and
     * reportBookShelfKeepWatching also add the cartoonId that was acted on.
     */
    public static void reportBookShelfContentClick(Context context, String channel, String contentType, int cartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfContentClick(context, channel, contentType, cartoonId);
        }
    }

    public static void reportRegister(Context context, String type, int userId) {
        for (EventReporter sink : sinks) {
            sink.reportRegister(context, type, userId);
        }
    }

    public static void reportBookShelfContentType(Context context, String channel, String contentType) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfContentType(context, channel, contentType);
        }
    }

    /**
     * Appends a reporter while holding the list's own monitor. It is private and is called only
     * from the static block, which the JVM runs to completion before any other thread can call
     * into the class. As a result, the list is never modified after initialisation.
     */
    private static void register(EventReporter sink) {
        synchronized (sinks) {
            sinks.add(sink);
        }
    }

    public static void reportBookShelfFeature(Context context, String channel) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfFeature(context, channel);
        }
    }

    public static void reportRewardShow(Context context, int cartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportRewardShow(context, cartoonId);
        }
    }

    public static void reportBookShelfGoAndSee(Context context, String channel, String contentType) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfGoAndSee(context, channel, contentType);
        }
    }

    public static void reportBookShelfKeepWatching(Context context, String channel, String contentType, int cartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfKeepWatching(context, channel, contentType, cartoonId);
        }
    }

    public static void reportBookShelfLoginTips(Context context, String channel, String contentType) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfLoginTips(context, channel, contentType);
        }
    }

    /**
     * Takes only the Context, so the event carries no further fields from the dispatcher.
     */
    public static void reportBookShelfPoint(Context context) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfPoint(context);
        }
    }

    /**
     * Like the guess-like events, this mixes a source cartoonType with a result type and id. Here
     * channel replaces the source cartoon and episode ids, and the String parameters must stay in
     * order.
     */
    public static void reportBookShelfRecommend(Context context, String channel, String cartoonType, String resultCartoonType, int resultCartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfRecommend(context, channel, cartoonType, resultCartoonType, resultCartoonId);
        }
    }

    /**
     * The three special events take shrinking prefixes of the same id chain: channelId, tagId,
     * cartoonId here; channelId, tagId in reportSpecialTag; and channelId alone in
     * reportSpecialChannel.
     */
    public static void reportSpecialCartoon(Context context, int channelId, int tagId, int cartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportSpecialCartoon(context, channelId, tagId, cartoonId);
        }
    }

    public static void reportSpecialTag(Context context, int channelId, int tagId) {
        for (EventReporter sink : sinks) {
            sink.reportSpecialTag(context, channelId, tagId);
        }
    }

    public static void reportSpecialChannel(Context context, int channelId) {
        for (EventReporter sink : sinks) {
            sink.reportSpecialChannel(context, channelId);
        }
    }

    /**
     * The same Throwable object is handed to each reporter in turn. It is not caught, rethrown or
     * wrapped here, so the caller's flow continues normally unless a reporter itself throws.
     */
    public static void reportComicPictureLoadError(Context context, String url, Throwable error) {
        for (EventReporter sink : sinks) {
            sink.reportComicPictureLoadError(context, url, error);
        }
    }

    /**
     * width, height and index are plain ints with no bounds check. A zero or negative size, or an
     * index past the episode's pictures, is forwarded as is, along with the url.
     */
    public static void reportReadPictureSizeError(Context context, int cartoonId, int episodeId, int width, int height, int index, String url) {
        for (EventReporter sink : sinks) {
            sink.reportReadPictureSizeError(context, cartoonId, episodeId, width, height, index, url);
        }
    }

    /**
     * Works like reportReadGuessLike but without an episode id. The source cartoonType and
     * cartoonId come first and the result type and id follow.
     */
    public static void reportDetailGuessLike(Context context, String cartoonType, int cartoonId, String resultCartoonType, int resultCartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportDetailGuessLike(context, cartoonType, cartoonId, resultCartoonType, resultCartoonId);
        }
    }

    /**
     * The last argument is an episodeIndex rather than an episode id. type and contentType are
     * both String and must not be swapped.
     */
    public static void reportDetailEvent(Context context, String type, String contentType, int cartoonId, int episodeIndex) {
        for (EventReporter sink : sinks) {
            sink.reportDetailEvent(context, type, contentType, cartoonId, episodeIndex);
        }
    }

    public static void reportDetailRecommendCartoon(Context context, String cartoonType, int cartoonId, String resultCartoonType, int resultCartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportDetailRecommendCartoon(context, cartoonType, cartoonId, resultCartoonType, resultCartoonId);
        }
    }

    /**
     * Extends the shape of reportAd with an extra String. A null extra is forwarded like any other
     * value.
     */
    public static void reportGenericAd(Context context, String type, String adVendor, String extra) {
        for (EventReporter sink : sinks) {
            sink.reportGenericAd(context, type, adVendor, extra);
        }
    }

    public static void reportGenderSelect(Context context, String gender) {
        for (EventReporter sink : sinks) {
            sink.reportGenderSelect(context, gender);
        }
    }

    /**
     * Home events share categoryId. This one adds sectionId, contentType and the clicked
     * cartoonId.
     */
    public static void reportHomeCartoonClick(Context context, int categoryId, int sectionId, String contentType, int cartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportHomeCartoonClick(context, categoryId, sectionId, contentType, cartoonId);
        }
    }

    public static void reportHomeCategory(Context context, int categoryId) {
        for (EventReporter sink : sinks) {
            sink.reportHomeCategory(context, categoryId);
        }
    }

    /**
     * newSectionId is the only section value passed. The section being left is not sent by the
     * dispatcher.
     */
    public static void reportHomeSectionChange(Context context, int categoryId, int newSectionId) {
        for (EventReporter sink : sinks) {
            sink.reportHomeSectionChange(context, categoryId, newSectionId);
        }
    }

    /**
     * navId comes before categoryId here, the reverse of the order in which the other home events
     * start. buttonName is forwarded as given, including when it is empty or null.
     */
    public static void reportHomeNavButtonClick(Context context, int navId, int categoryId, String buttonName) {
        for (EventReporter sink : sinks) {
            sink.reportHomeNavButtonClick(context, navId, categoryId, buttonName);
        }
    }


}
