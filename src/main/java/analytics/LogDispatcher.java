package analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件上报
 */
public class LogDispatcher {
    /**
     * Filled only by the static block below, because register is private and called nowhere else.
     * After class initialization the list never changes, so every unsynchronized loop in this
     * class walks the same fixed set of three sinks.
     */
    private static final List<EventReporter> sinks = new ArrayList<>();

    static {
        // Registration order is delivery order: each event reaches the default reporter first,
        // then the analytics one, then the AppsFlyer one.
        register(new DefaultEventReporter());
        register(new AnalyticsEventReporter());
        register(new AppsFlyerEventReporter());
    }

    /**
     * Every public method here passes its arguments unchanged and in the same order to one
     * EventReporter method on each sink. Nothing is checked or caught. A null context or string
     * goes straight through, and an exception from one sink ends the loop, so the sinks after it
     * never get that event.
     */
    public static void reportFailure(Context context, String state, int errCode) {
        for (EventReporter sink : sinks) {
            sink.reportLogin(context, state, errCode);
        }
    }

    public static void reportSuccess(Context context, String state, int duration) {
        for (EventReporter sink : sinks) {
            sink.reportLogout(context, state, duration);
        }
    }

    public static void reportNotice(Context context, String type) {
        for (EventReporter sink : sinks) {
            sink.reportMyCenter(context, type);
        }
    }

    public static void recordTimedEvent(Context context, String type, String statusName, double value, String originName, int duration) {
        for (EventReporter sink : sinks) {
            sink.reportPurchase(context, type, statusName, value, originName, duration);
        }
    }

    public static void recordRangeEvent(Context context, int status, int duration) {
        for (EventReporter sink : sinks) {
            sink.reportRankingCartoon(context, status, duration);
        }
    }

    public static void recordCount(Context context, int duration) {
        for (EventReporter sink : sinks) {
            sink.reportRankingChannel(context, duration);
        }
    }

    /**
     * Calls the sink's reportReadAutoPay. The sink's reportReadBottomReward is reached through
     * recordSlotEvent instead.
     */
    public static void reportReadBottomReward(Context context, int chapterId, int type, String status) {
        for (EventReporter sink : sinks) {
            sink.reportReadAutoPay(context, chapterId, type, status);
        }
    }

    public static void recordTripleEvent(Context context, int chapterId, int index, int type, String source) {
        for (EventReporter sink : sinks) {
            sink.reportReadBatchBuy(context, chapterId, index, type, source);
        }
    }

    public static void recordPageEvent(Context context, int price, int type, String time) {
        for (EventReporter sink : sinks) {
            sink.reportReadBuyAll(context, price, type, time);
        }
    }

    public static void recordStatusEvent(Context context, int endId, int status, String note) {
        for (EventReporter sink : sinks) {
            sink.reportReadBuyByRice(context, endId, status, note);
        }
    }

    public static void recordResultEvent(Context context, int cartoonId, int chapterId, String price) {
        for (EventReporter sink : sinks) {
            sink.reportReadBuyVip(context, cartoonId, chapterId, price);
        }
    }

    public static void recordCodeEvent(Context context, int chapterId, String serverUrl) {
        for (EventReporter sink : sinks) {
            sink.reportReadPaging(context, chapterId, serverUrl);
        }
    }

    public static void recordPairEvent(Context context, String status, String data) {
        for (EventReporter sink : sinks) {
            sink.reportReadColor(context, status, data);
        }
    }

    public static void recordIndexedEvent(Context context, int index, int price, String status) {
        for (EventReporter sink : sinks) {
            sink.reportReadCommend(context, index, price, status);
        }
    }

    public static void recordNamedEvent(Context context, int startId, String time) {
        for (EventReporter sink : sinks) {
            sink.reportReadFontSize(context, startId, time);
        }
    }

    public static void recordComplexEvent(Context context, String status, int startId, int endId, String time, int total) {
        for (EventReporter sink : sinks) {
            sink.reportReadGuessLike(context, status, startId, endId, time, total);
        }
    }

    public static void recordMetricEvent(Context context, int likeCount, int isLike, String time) {
        for (EventReporter sink : sinks) {
            sink.reportReadLike(context, likeCount, isLike, time);
        }
    }

    public static void recordBatchEvent(Context context, int point, int isVip, String time) {
        for (EventReporter sink : sinks) {
            sink.reportReadBottomLike(context, point, isVip, time);
        }
    }

    public static void recordStageEvent(Context context, int startId, int endId, String from) {
        for (EventReporter sink : sinks) {
            sink.reportReadNextEpisode(context, startId, endId, from);
        }
    }

    /**
     * Calls the sink's reportReadClose, not its reportReadShare. That one is reached through
     * reportReadBuyVip below.
     */
    public static void reportReadShare(Context context, int cartoonId, int startId, String from) {
        for (EventReporter sink : sinks) {
            sink.reportReadClose(context, cartoonId, startId, from);
        }
    }

    public static void recordFlagEvent(Context context, int cartoonId, int chapterId, String from) {
        for (EventReporter sink : sinks) {
            sink.reportReadPoints(context, cartoonId, chapterId, from);
        }
    }

    public static void recordLevelEvent(Context context, int cartoonId, int chapterId, String from) {
        for (EventReporter sink : sinks) {
            sink.reportReadRecharge(context, cartoonId, chapterId, from);
        }
    }

    public static void recordBucketEvent(Context context, int cartoonId, int chapterId, String from) {
        for (EventReporter sink : sinks) {
            sink.reportReadPreviousEpisode(context, cartoonId, chapterId, from);
        }
    }

    public static void recordSlotEvent(Context context, int cartoonId, int chapterId, String from) {
        for (EventReporter sink : sinks) {
            sink.reportReadBottomReward(context, cartoonId, chapterId, from);
        }
    }

    /**
     * Calls the sink's reportReadShare. The sink's reportReadBuyVip is reached through
     * recordResultEvent instead.
     */
    public static void reportReadBuyVip(Context context, int start, int end, String from) {
        for (EventReporter sink : sinks) {
            sink.reportReadShare(context,start,end,from);
        }
    }

    public static void recordTagEvent(Context context, int cartoonId, int chapterId, String from) {
        for (EventReporter sink : sinks) {
            sink.reportReadTopShare(context,cartoonId,chapterId,from);
        }
    }

    public static void recordTextEvent(Context context, String str, String adId) {
        for (EventReporter sink : sinks) {
            sink.reportAd(context,str,adId);
        }
    }

    public static void recordOrdinalEvent(Context context, int chapterPrice, int errCode, String adId) {
        for (EventReporter sink : sinks) {
            sink.reportReadUnlockByAd(context,chapterPrice,errCode,adId);
        }
    }

    public static void recordCodedEvent(Context context, int chapterId, int total, String from) {
        for (EventReporter sink : sinks) {
            sink.reportReadPlayError(context,chapterId,total,from);
        }
    }

    public static void recordSequenceEvent(Context context, int price, int cartoonId, String from) {
        for (EventReporter sink : sinks) {
            sink.reportReadUnlockByRice(context,price,cartoonId,from);
        }
    }

    /**
     * cartoonId is a long here, unlike the int ids elsewhere, and is handed on without narrowing.
     */
    public static void recordLongEvent(Context context, int playTime, int currSec, int totalSec, long cartoonId, int chapterId) {
        for (EventReporter sink : sinks) {
            sink.reportSoundFictionPlayTrack(context,playTime,currSec,totalSec,cartoonId,chapterId);
        }
    }

    public static void recordSimpleEvent(Context context, int msg) {
        for (EventReporter sink : sinks) {
            sink.reportRechargeStatus(context,msg);
        }
    }

    /**
     * duration is a long and goes to the sinks at full width.
     */
    public static void recordTimestampEvent(Context context, int isPlaying, long duration) {
        for (EventReporter sink : sinks) {
            sink.reportSoundFictionPlayDuration(context,isPlaying,duration);
        }
    }

    public static void recordKeyEvent(Context context, String pageName) {
        for (EventReporter sink : sinks) {
            sink.reportRechargeFrom(context,pageName);
        }
    }

    public static void recordCountedEvent(Context context, String tips, String actionName, int counts) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfContentClick(context,tips,actionName,counts);
        }
    }

    public static void recordValueEvent(Context context, String actionName, int count) {
        for (EventReporter sink : sinks) {
            sink.reportRegister(context,actionName,count);
        }
    }

    /**
     * Calls the sink's reportBookShelfContentType. The sink's reportBookShelfLoginTips is reached
     * through recordNoteEvent instead.
     */
    public static void reportBookShelfLoginTips(Context context, String tips, String contentType) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfContentType(context,tips,contentType);
        }
    }

    /**
     * Runs only from the static initializer, which the JVM executes once on one thread before
     * other code can use this class.
     */
    private static void register(EventReporter sink) {
        synchronized (sinks) {
            sinks.add(sink);
        }
    }

    public static void recordTitleEvent(Context context, String tips) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfFeature(context,tips);
        }
    }

    public static void recordIdEvent(Context context, int cartoonId) {
        for (EventReporter sink : sinks) {
            sink.reportRewardShow(context,cartoonId);
        }
    }

    public static void recordMessageEvent(Context context, String tips, String actionName) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfGoAndSee(context,tips,actionName);
        }
    }

    public static void recordRatedEvent(Context context, String tips, String statusName, int statusCode) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfKeepWatching(context,tips,statusName,statusCode);
        }
    }

    public static void recordNoteEvent(Context context, String tips, String startFrom) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfLoginTips(context,tips,startFrom);
        }
    }

    /**
     * Only calls reportBookShelfPoint on each sink with the context. This class keeps no buffer of
     * its own to drain.
     */
    public static void flushSinks(Context context) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfPoint(context);
        }
    }

    public static void recordFullEvent(Context context, String tips, String actionName, String pageName, int counts) {
        for (EventReporter sink : sinks) {
            sink.reportBookShelfRecommend(context,tips,actionName,pageName,counts);
        }
    }

    public static void recordTripletEvent(Context context, int drawerType, int updateCount, int limitCount) {
        for (EventReporter sink : sinks) {
            sink.reportSpecialCartoon(context,drawerType, updateCount,limitCount);
        }
    }

    public static void recordPairCodeEvent(Context context,  int genderCode, int drawerType) {
        for (EventReporter sink : sinks) {
            sink.reportSpecialTag(context,genderCode,drawerType);
        }
    }

    public static void recordFlagCodeEvent(Context context, int genderCode) {
        for (EventReporter sink : sinks) {
            sink.reportSpecialChannel(context,genderCode);
        }
    }

    /**
     * The Throwable is handed to every sink as is. Nothing here logs or rethrows it.
     */
    public static void recordError(Context context, String imageUrl, Throwable error) {
        for (EventReporter sink : sinks) {
            sink.reportComicPictureLoadError(context,imageUrl,error);
        }
    }

    public static void recordWideEvent(Context context, int index, int errorCode, int exceptionCode, int by, int bVal, String statusName) {
        for (EventReporter sink : sinks) {
            sink.reportReadPictureSizeError(context,index,errorCode,exceptionCode,by,bVal, statusName);
        }
    }

    public static void recordDualEvent(Context context, String tips, int add, String color, int counts) {
        for (EventReporter sink : sinks) {
            sink.reportDetailGuessLike(context,tips,add,color,counts);
        }
    }

    public static void recordRangedEvent(Context context, String tips, String actionName, int startFrom, int endFrom) {
        for (EventReporter sink : sinks) {
            sink.reportDetailEvent(context,tips,actionName,startFrom,endFrom);
        }
    }

    public static void recordPairedEvent(Context context, String tips, int add, String actionName, int counts) {
        for (EventReporter sink : sinks) {
            sink.reportDetailRecommendCartoon(context,tips,add,actionName,counts);
        }
    }

    public static void recordTrioEvent(Context context, String tips, String actionName, String startFrom) {
        for (EventReporter sink : sinks) {
            sink.reportGenericAd(context,tips,actionName,startFrom);
        }
    }

    public static void recordSimpleTextEvent(Context context, String gender) {
        for (EventReporter sink : sinks) {
            sink.reportGenderSelect(context,gender);
        }
    }

    public static void recordExtendedEvent(Context context, int tabId, int tagId, String status, int position) {
        for (EventReporter sink : sinks) {
            sink.reportHomeCartoonClick(context,tabId,tagId,status,position);
        }
    }

    public static void recordBareEvent(Context context, int tabId) {
        for (EventReporter sink : sinks) {
            sink.reportHomeCategory(context,tabId);
        }
    }

    public static void recordDoubleCodeEvent(Context context, int oldType, int type) {
        for (EventReporter sink : sinks) {
            sink.reportHomeSectionChange(context,oldType,type);
        }
    }

    /**
     * Calls the sink's reportHomeNavButtonClick. The sink's reportReadRecharge is reached through
     * recordLevelEvent instead.
     */
    public static void reportReadRecharge(Context context, int cartoonId, int chapterId, String from) {
        for (EventReporter sink : sinks) {
            sink.reportHomeNavButtonClick(context,cartoonId,chapterId,from);
        }
    }


}
