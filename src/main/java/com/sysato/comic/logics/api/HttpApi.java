package com.sysato.comic.logics.api;

import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResultListener;
import com.bravovio.web.WebLoader;
import com.sysato.comic.audio.models.ApiSoundFictionContentGetContentResult;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ApiCartooncontentAlsoLikesResult;
import com.sysato.comic.models.ApiCartoonsRecommendResult;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.ApiCommentsList;
import com.sysato.comic.models.ApiConfiguration;
import com.sysato.comic.models.ApiDetailForumResult;
import com.sysato.comic.models.ApiEpisodeCommentResult;
import com.sysato.comic.models.AppConfigResult;
import com.sysato.comic.models.BookCaseRecommendResult;
import com.sysato.comic.models.CategoryResult;
import com.sysato.comic.models.ComicCustomContentResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.FavoriteUpdateResult;
import com.sysato.comic.models.ForceVersionResult;
import com.sysato.comic.models.GetFavoriteDetailResult;
import com.sysato.comic.models.HistoryOrder;
import com.sysato.comic.models.HomeCategoryResult;
import com.sysato.comic.models.HomeDialogResult;
import com.sysato.comic.models.MangaMessageResult;
import com.sysato.comic.models.NewUserResult;
import com.sysato.comic.models.NoticeResult;
import com.sysato.comic.models.OtherMessageResult;
import com.sysato.comic.models.PaymentItemResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.ReadCouponResult;
import com.sysato.comic.models.RechargeRecordResult;
import com.sysato.comic.models.SynchronousCloudFavoriteResult;
import com.sysato.comic.models.SynchronousCloudHistoryResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserReadCouponResult;
import com.sysato.comic.models.VersionResult;
import com.sysato.comic.models.book.BookChapterResult;
import com.sysato.comic.models.buy.BuyEpisodeInfoResult;
import com.sysato.comic.models.buy.DownloadEpisodePayInfoResult;
import com.sysato.comic.models.buy.SubscribeStatusResult;
import com.sysato.comic.models.channel.ChannelOrderResult;
import com.sysato.comic.models.comment.ApiCommentDetail;
import com.sysato.comic.models.player.VideoInfoResult;
import com.sysato.comic.models.player.VideoSite;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult;
import com.sysato.comic.models.rank.RankCartoonResult;
import com.sysato.comic.models.reward.RewardListResult;
import com.sysato.comic.models.trend.GetMaxIdTidingResult;

import org.greenrobot.eventbus.EventBus;

import app.comic.net.RequestTypes;
import app.config.ErrorCodes;
import app.context.SdkApplication;

/**
 * The comic backend's API. Every call builds an HttpRequest for one path of the comic host and
 * hands it to WebLoader, which parses the answer into the model class: to a ResultListener, to the
 * caller's EventBus (with an ErrorCodes request id as the flags), or synchronously. The
 * {@code load*} and {@code getCached*} calls read what an earlier load left in the cache; the
 * other synchronous calls go to the network on the calling thread. The access token travels as
 * one of HttpConnectUtils' default queries and headers, set by SdkConfig.setAccessToken.
 */
public class HttpApi {

    /** Placeholder host; the web layer's host override sends it to a real or local server. */
    private static final String API = "https://api.comic.example/api/";

    private static final String COMIC_DETAIL = "cartoons/detail";
    private static final String COMIC_EPISODES = "cartoons/episodes";
    private static final String EPISODE_PICTURES = "episodes/pictures";
    private static final String EPISODE_CUSTOM_CONTENT = "episodes/customContent";
    private static final String BOOK_CHAPTER = "books/chapter";
    private static final String AUDIO_CONTENT = "audios/content";
    private static final String VIDEO_INFO = "videos/info";
    private static final String VIDEO_SITE = "videos/site";
    private static final String CONFIGURATION = "app/configuration";
    private static final String ALSO_LIKES = "cartoons/alsoLikes";
    private static final String RECOMMEND = "cartoons/recommend";
    private static final String DETAIL_FORUM = "cartoons/forum";
    private static final String BOOKCASE_RECOMMEND = "bookcase/recommend";
    private static final String NEW_USER = "users/newUser";
    private static final String CATEGORY_LIST = "categories/list";
    private static final String CATEGORY_ORDERS = "categories/orders";
    private static final String RANK_CARTOONS = "ranks/cartoons";
    private static final String HOME_CATEGORIES = "home/categories";
    private static final String COMMENTS = "comments/list";
    private static final String COMMENT_DETAIL = "comments/detail";
    private static final String EPISODE_COMMENTS = "episodes/comments";
    private static final String COMMENT_POST = "comments/post";
    private static final String COMMENT_REPLY = "comments/reply";
    private static final String COMMENT_LIKE = "comments/like";
    private static final String COMMENT_DELETE = "comments/delete";
    private static final String FIRST_COMMENT_RICE = "comments/firstCommentRice";
    private static final String EPISODE_LIKE = "episodes/like";
    private static final String CARTOON_LIKE = "cartoons/like";
    private static final String CARTOON_SHARE = "cartoons/share";
    private static final String CARTOON_BUY = "cartoons/buy";
    private static final String BUY_INFO = "episodes/buyInfo";
    private static final String READ_COUPON_USE = "readCoupons/use";
    private static final String READ_COUPONS = "readCoupons";
    private static final String SUBSCRIBE_STATUS = "cartoons/subscribeStatus";
    private static final String AUTO_BUY = "cartoons/autoBuy";
    private static final String EPISODE_SUBSCRIBE = "episodes/subscribe";
    private static final String DOWNLOAD_PAY_INFO = "cartoons/downloadPayInfo";
    private static final String PAYMENT_ITEMS = "payment/items";
    private static final String PAYMENT_GOOGLE = "payment/google";
    private static final String PAYMENT_SUBSCRIPTION = "payment/subscription";
    private static final String RECHARGE_RECORDS = "payment/records";
    private static final String REWARD_POST = "rewards/post";
    private static final String REWARD_LIST = "rewards/list";
    private static final String USER_PROFILE = "users/profile";
    private static final String PUSH_TOKEN = "users/pushToken";
    private static final String APP_CONFIG = "app/config";
    private static final String FORCE_VERSION = "app/forceVersion";
    private static final String VERSION = "app/version";
    private static final String HOME_DIALOG = "home/dialog";
    private static final String NOTICES = "notices";
    private static final String MANGA_MESSAGES = "messages/manga";
    private static final String OTHER_MESSAGES = "messages/other";
    private static final String TIDINGS = "tidings";
    private static final String TOP_BAR_MESSAGES = "pushMessages";
    private static final String TOP_BAR_MESSAGE_CLOSE = "pushMessages/close";
    private static final String FAVORITE_UPDATES = "favorites/updates";
    private static final String FAVORITE_SYNC = "favorites/sync";
    private static final String FAVORITE_DETAIL = "favorites/detail";
    private static final String HISTORY_SYNC = "histories/sync";
    private static final String TRACK_LINK = "track/link";
    private static final String TRACK_INDEX = "track/index";
    private static final String TRACK_EVENT = "track/event";
    private static final String TRACK_PROGRESS = "track/progress";
    private static final String TRACK_VENDOR = "track/vendor";

    private static HttpRequest get(String path) {
        return HttpRequest.get(API + path);
    }

    private static HttpRequest post(String path) {
        return HttpRequest.post(API + path);
    }

    /** A bundle from alternating keys and values (Integer, Boolean or String values). */
    private static Bundle bundle(Object... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, value != null ? value.toString() : null);
            }
        }
        return bundle;
    }

    // ---- comic detail ----

    private static HttpRequest detailRequest(int id) {
        return get(COMIC_DETAIL).addQuery("id", id);
    }

    /** The detail an earlier load cached, or null; no network. */
    public static ComicDetailResult loadComicDetail(int id) {
        Object cached = WebLoader.getCached(detailRequest(id), ComicDetailResult.class);
        return cached instanceof ComicDetailResult ? (ComicDetailResult) cached : null;
    }

    public static void fetchComicDetail(int id, boolean refresh, int requestCode, ResultListener listener) {
        WebLoader.loadWithFlags(detailRequest(id).setRefresh(refresh), ComicDetailResult.class, listener,
                requestCode, bundle("detail_id", id));
    }

    public static void fetchComicDetailAsync(int id, boolean refresh, int requestCode, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(detailRequest(id).setRefresh(refresh), ComicDetailResult.class, eventBus,
                requestCode, bundle("detail_id", id));
    }

    /** Loads the detail on the calling thread: the ComicDetailResult, or null. */
    public static Object fetchComicDetailRaw(int id) {
        return WebLoader.fetchSync(detailRequest(id).setRefresh(true), ComicDetailResult.class);
    }

    // ---- episodes and their content ----

    private static HttpRequest episodesRequest(int cartoonId, int startIndex, int count) {
        return get(COMIC_EPISODES).addQuery("cartoon_id", cartoonId).addQuery("start_index", startIndex)
                .addQuery("count", count);
    }

    /** Episodes of a title from startIndex (counted from 1), count of them. */
    public static void fetchComicEpisodes(int cartoonId, ResultListener listener, int startIndex, int count) {
        WebLoader.loadWithFlags(episodesRequest(cartoonId, startIndex, count), ComicDetailEpisodesResult.class,
                listener, 0, bundle("detail_id", cartoonId));
    }

    public static ComicDetailEpisodesResult loadComicEpisodes(int cartoonId, int startIndex, int count) {
        Object result = WebLoader.fetchSync(episodesRequest(cartoonId, startIndex, count), ComicDetailEpisodesResult.class);
        return result instanceof ComicDetailEpisodesResult ? (ComicDetailEpisodesResult) result : null;
    }

    private static HttpRequest picturesRequest(int episodeId) {
        return get(EPISODE_PICTURES).addQuery("episode_id", episodeId);
    }

    public static void fetchComicPictures(int episodeId, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(picturesRequest(episodeId).setRefresh(true), ApiComicPicturesResult.class,
                eventBus, ErrorCodes.PICTURE_ERROR, bundle("episode_id", episodeId));
    }

    public static ApiComicPicturesResult loadComicPictures(int episodeId) {
        Object result = WebLoader.fetchSync(picturesRequest(episodeId).setRefresh(true), ApiComicPicturesResult.class);
        return result instanceof ApiComicPicturesResult ? (ApiComicPicturesResult) result : null;
    }

    public static void fetchCustomContent(int episodeId, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(EPISODE_CUSTOM_CONTENT).addQuery("episode_id", episodeId),
                ComicCustomContentResult.class, eventBus, ErrorCodes.CUSTOM_CONTENT_ERROR, bundle("episode_id", episodeId));
    }

    private static HttpRequest chapterRequest(int episodeId) {
        return get(BOOK_CHAPTER).addQuery("episode_id", episodeId);
    }

    /** The URLs of a novel chapter's text (data) and simplified text. */
    public static void fetchBookChapters(int episodeId, ResultListener listener) {
        WebLoader.loadWithFlags(chapterRequest(episodeId), BookChapterResult.class, listener,
                ErrorCodes.GET_BOOK_CHAPTER_CONTENT, bundle("book_episode_id", episodeId));
    }

    public static BookChapterResult fetchBookChapter(int episodeId) {
        Object result = WebLoader.fetchSync(chapterRequest(episodeId), BookChapterResult.class);
        return result instanceof BookChapterResult ? (BookChapterResult) result : null;
    }

    private static HttpRequest soundFictionRequest(int episodeId) {
        return get(AUDIO_CONTENT).addQuery("episode_id", episodeId);
    }

    /** The audio URL of an audio-book episode, in data. */
    public static void fetchSoundFictionContent(int episodeId, ResultListener listener) {
        WebLoader.loadWithFlags(soundFictionRequest(episodeId).setRefresh(true), ApiSoundFictionContentGetContentResult.class,
                listener, 0, bundle("episode_id", episodeId));
    }

    public static ApiSoundFictionContentGetContentResult loadSoundFictionContent(int episodeId) {
        Object result = WebLoader.fetchSync(soundFictionRequest(episodeId).setRefresh(true),
                ApiSoundFictionContentGetContentResult.class);
        return result instanceof ApiSoundFictionContentGetContentResult ? (ApiSoundFictionContentGetContentResult) result : null;
    }

    public static void fetchVideoInfo(int videoId, ResultListener listener) {
        WebLoader.loadWithFlags(get(VIDEO_INFO).addQuery("video_id", videoId), VideoInfoResult.class, listener,
                RequestTypes.VIDEO_INFO_TYPE, bundle("extra_video_id", videoId));
    }

    private static HttpRequest videoSiteRequest(int videoId, int episodeIndex, boolean hd) {
        return get(VIDEO_SITE).addQuery("video_id", videoId).addQuery("episode_index", episodeIndex).addQuery("hd", hd ? 1 : 0);
    }

    /** The play sites of one video episode (episodeIndex counted from 0). */
    public static void fetchVideoSiteDefault(int videoId, int episodeIndex, boolean hd, ResultListener listener) {
        WebLoader.loadWithFlags(videoSiteRequest(videoId, episodeIndex, hd), VideoSite.class, listener,
                RequestTypes.SITE_TYPE, bundle("extra_video_id", videoId, "extra_episode_id", episodeIndex));
    }

    /** The sites an earlier load cached (kept five minutes), or null; no network. */
    public static VideoSite loadVideoSiteDefault(int videoId, int episodeIndex, boolean hd) {
        Object cached = WebLoader.getCached(videoSiteRequest(videoId, episodeIndex, hd), VideoSite.class);
        return cached instanceof VideoSite ? (VideoSite) cached : null;
    }

    /** The last configuration kept, or null; no network. */
    public static ApiConfiguration getCachedConfiguration() {
        Object cached = WebLoader.getCached(get(CONFIGURATION), ApiConfiguration.class);
        return cached instanceof ApiConfiguration ? (ApiConfiguration) cached : null;
    }

    // ---- recommendations ----

    public static void fetchAlsoLikes(int comicId, ResultListener listener) {
        WebLoader.loadWithFlags(get(ALSO_LIKES).addQuery("cartoon_id", comicId), ApiCartooncontentAlsoLikesResult.class,
                listener, 0, bundle("detail_id", comicId));
    }

    public static void fetchCartoonsRecommend(int comicId, ResultListener listener) {
        WebLoader.loadWithFlags(get(RECOMMEND).addQuery("cartoon_id", comicId), ApiCartoonsRecommendResult.class,
                listener, 0, bundle("detail_id", comicId));
    }

    public static void fetchDetailForum(int comicId, ResultListener listener) {
        WebLoader.loadWithFlags(get(DETAIL_FORUM).addQuery("cartoon_id", comicId), ApiDetailForumResult.class,
                listener, 0, bundle("detail_id", comicId));
    }

    public static void fetchBookCaseRecommend(int type, int gender, EventBus eventBus) {
        WebLoader.loadToEventBus(get(BOOKCASE_RECOMMEND).addQuery("type", type).addQuery("sex_tag", gender),
                BookCaseRecommendResult.class, eventBus);
    }

    public static void fetchNewUser(ResultListener listener) {
        WebLoader.load(get(NEW_USER), NewUserResult.class, listener);
    }

    // ---- categories, ranks, home ----

    private static HttpRequest categoryRequest(int typeId, String order, int gender, String filterIds) {
        return get(CATEGORY_LIST).addQuery("type_id", typeId).addQuery("order", order)
                .addQuery("sex_tag", gender).addQuery("filter_ids", filterIds);
    }

    /** The first page of a category list; the items arrive as a ListResult. */
    public static void fetchCategoryResults(int typeId, String order, int gender, String filterIds, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(categoryRequest(typeId, order, gender, filterIds).setRefresh(true),
                CategoryResult.class, eventBus, ErrorCodes.REQUEST_CATEGORY_LIST, bundle("type_id", typeId, "order_type", order));
    }

    /** The next page of the same category list. */
    public static void fetchCategoryList(int typeId, String order, int gender, String filterIds, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(categoryRequest(typeId, order, gender, filterIds).setGetMore(true),
                CategoryResult.class, eventBus, ErrorCodes.REQUEST_CATEGORY_LIST_MORE, bundle("type_id", typeId, "order_type", order));
    }

    public static void fetchChannelOrder(int categoryId, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(CATEGORY_ORDERS).addQuery("category_id", categoryId),
                ChannelOrderResult.class, eventBus, ErrorCodes.REQUEST_CHANNEL_ORDERS, bundle("category_id", categoryId));
    }

    /** The first page of a ranking; the items arrive as a ListResult. */
    public static void fetchRankCartoons(int rankType, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(RANK_CARTOONS).addQuery("rank_type", rankType).setRefresh(true),
                RankCartoonResult.class, eventBus, ErrorCodes.RANK_CARTOON_ERROR, bundle("rank_type", rankType));
    }

    /** The next page of the ranking. */
    public static void fetchRankCartoonsFiltered(int rankType, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(RANK_CARTOONS).addQuery("rank_type", rankType).setGetMore(true),
                RankCartoonResult.class, eventBus, ErrorCodes.RANK_CARTOON_MORE_ERROR, bundle("rank_type", rankType));
    }

    /**
     * Returns the categories kept from an earlier load (or null) at once, and loads them again to
     * the bus.
     */
    public static HomeCategoryResult fetchHomeCategories(EventBus eventBus) {
        Object cached = WebLoader.getCached(get(HOME_CATEGORIES), HomeCategoryResult.class);
        WebLoader.loadToEventBusWithFlags(get(HOME_CATEGORIES).setRefresh(true), HomeCategoryResult.class, eventBus,
                ErrorCodes.NETWORK_ERROR, null);
        return cached instanceof HomeCategoryResult ? (HomeCategoryResult) cached : null;
    }

    // ---- comments ----

    private static HttpRequest commentsRequest(int comicId, int page) {
        // callers count pages from 0, the server from 1
        return get(COMMENTS).addQuery("cartoon_id", comicId).addQuery("page", page + 1);
    }

    public static void fetchCommentsList(int comicId, int page, ResultListener listener) {
        WebLoader.loadWithFlags(commentsRequest(comicId, page), ApiCommentsList.class, listener, 0,
                bundle("detail_id", comicId, "request_page", page));
    }

    public static void fetchCommentsRefresh(int comicId, ResultListener listener) {
        WebLoader.loadWithFlags(commentsRequest(comicId, 0).setRefresh(true), ApiCommentsList.class, listener, 0,
                bundle("detail_id", comicId, "request_page", 0));
    }

    /**
     * The first page (the server's default) for its total: asked for without a page number, so
     * that a load of the list's own first page running at the same time is a load of its own.
     */
    public static void fetchCommentsFirstPage(int comicId, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(COMMENTS).addQuery("cartoon_id", comicId).setRefresh(true), ApiCommentsList.class, eventBus,
                ErrorCodes.COMMENT_COUNT, bundle("detail_id", comicId, "request_page", 0));
    }

    /** The comment and the first page of its replies; the items arrive as a ListResult. */
    public static void fetchCommentDetail(int commentId, int page, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(COMMENT_DETAIL).addQuery("comment_id", commentId).setRefresh(true),
                ApiCommentDetail.class, eventBus, ErrorCodes.COMMENT_DETAIL, bundle("comment_id", commentId, "request_page", page));
    }

    /** The next page of replies; the items of that page alone, which the threads append. */
    public static void fetchCommentDetailMore(int commentId, int page, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(COMMENT_DETAIL).addQuery("comment_id", commentId).setGetMore(true).setPageOnly(true),
                ApiCommentDetail.class, eventBus, ErrorCodes.COMMENT_DETAIL, bundle("comment_id", commentId, "request_page", page));
    }

    private static HttpRequest episodeCommentsRequest(String order, int episodeId, int page, int count) {
        return get(EPISODE_COMMENTS).addQuery("order", order).addQuery("episode_id", episodeId)
                .addQuery("page", page + 1).addQuery("count", count);
    }

    /** The first count comments of an episode, in the given order ("hot" or "new"). */
    public static void fetchEpisodeComments(String order, int episodeId, int count, ResultListener listener) {
        WebLoader.loadWithFlags(episodeCommentsRequest(order, episodeId, 0, count).setRefresh(true),
                ApiEpisodeCommentResult.class, listener, 0, bundle("detail_id", episodeId, "request_page", 0));
    }

    public static void fetchEpisodeCommentPage(String order, int episodeId, int page, ResultListener listener) {
        WebLoader.loadWithFlags(episodeCommentsRequest(order, episodeId, page, 10), ApiEpisodeCommentResult.class,
                listener, 0, bundle("detail_id", episodeId, "request_page", page));
    }

    public static void fetchEpisodeCommentsRecent(String order, int episodeId, ResultListener listener) {
        WebLoader.loadWithFlags(episodeCommentsRequest(order, episodeId, 0, 10).setRefresh(true),
                ApiEpisodeCommentResult.class, listener, 0, bundle("detail_id", episodeId, "request_page", 0));
    }

    public static void fetchEpisodeCommentsAsync(String order, int episodeId, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(episodeCommentsRequest(order, episodeId, 0, 10).setRefresh(true),
                ApiEpisodeCommentResult.class, eventBus, 0, bundle("detail_id", episodeId, "request_page", 0));
    }

    /** A reply to the comment itself. */
    public static void postComment(int commentId, String text, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(post(COMMENT_REPLY).addQuery("comment_id", commentId).addQuery("content", text),
                PostResult.class, eventBus, ErrorCodes.POST_COMMENT, bundle("comment_id", commentId));
    }

    /** A reply to another user's reply, shown under the comment at position. */
    public static void postReply(int commentId, int replyUserId, String text, EventBus eventBus, int position) {
        WebLoader.loadToEventBusWithFlags(post(COMMENT_REPLY).addQuery("comment_id", commentId)
                        .addQuery("reply_user_id", replyUserId).addQuery("content", text),
                PostResult.class, eventBus, ErrorCodes.POST_REPLY, bundle("comment_id", commentId, "reply_pos", position));
    }

    /** A comment on a title. */
    public static void postCommentContent(int comicId, String text, ResultListener listener) {
        WebLoader.loadWithFlags(post(COMMENT_POST).addQuery("cartoon_id", comicId).addQuery("content", text),
                PostResult.class, listener, ErrorCodes.COMMENT_POSTED, bundle("detail_id", comicId));
    }

    /** A comment on one episode of a title. */
    public static void postEpisodeComment(int detailId, int episodeId, String text, ResultListener listener) {
        WebLoader.loadWithFlags(post(COMMENT_POST).addQuery("cartoon_id", detailId).addQuery("episode_id", episodeId)
                        .addQuery("content", text),
                PostResult.class, listener, ErrorCodes.COMMENT_POST, bundle("detail_id", detailId, "episode_id", episodeId));
    }

    /** type 1 likes a comment, type 2 a reply. */
    public static void postCommentUpvote(int type, int id, EventBus eventBus, int position) {
        WebLoader.loadToEventBusWithFlags(post(COMMENT_LIKE).addQuery("type", type).addQuery("id", id), PostResult.class,
                eventBus, type == 2 ? ErrorCodes.UPVOTE_REPLY : ErrorCodes.UPVOTE_COMMENT,
                bundle("comment_id", id, "type", type, "position", position));
    }

    /** type 1 deletes a comment, type 2 a reply. */
    public static void deleteComment(int type, int id, EventBus eventBus, int position) {
        WebLoader.loadToEventBusWithFlags(post(COMMENT_DELETE).addQuery("type", type).addQuery("id", id), PostResult.class,
                eventBus, type == 2 ? ErrorCodes.DELETE_REPLY : ErrorCodes.DELETE_COMMENT,
                bundle("comment_id", id, "type", type, "position", position));
    }

    /** Asks for the first-comment reward; success means it was granted now. */
    public static void giveFirstCommentRice(boolean check, ResultListener listener) {
        WebLoader.loadWithFlags(post(FIRST_COMMENT_RICE).addQuery("check", check ? 1 : 0), PostResult.class, listener, 0, null);
    }

    // ---- likes, sharing and buying ----

    public static void postEpisodeLike(int episodeId, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(post(EPISODE_LIKE).addQuery("episode_id", episodeId), PostResult.class,
                eventBus, ErrorCodes.LIKE_EPISODE, bundle("episode_id", episodeId));
    }

    /** Likes the title. */
    public static void postCartoonId(int cartoonId, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(post(CARTOON_LIKE).addQuery("cartoon_id", cartoonId), PostResult.class,
                eventBus, ErrorCodes.LIKE_EPISODE, bundle("detail_id", cartoonId));
    }

    public static void postCartoonShare(int comicId, ResultListener listener) {
        WebLoader.loadWithFlags(post(CARTOON_SHARE).addQuery("cartoon_id", comicId), PostResult.class, listener,
                ErrorCodes.SHARE_RESULT, bundle("detail_id", comicId));
    }

    /** Buys one episode with coins; type 1, 2 (and turn auto-buy on), 3 or 6. */
    public static void postEpisodeReaction(int type, int comicId, int episodeId, ResultListener listener) {
        WebLoader.loadWithFlags(post(CARTOON_BUY).addQuery("type", type).addQuery("cartoon_id", comicId)
                .addQuery("episode_id", episodeId), PostResult.class, listener, 0, bundle("episode_id", episodeId));
    }

    /** Buys the episodes listed in ids ("3,7,") with coins; type 5. */
    public static void postEpisodeReactionText(int type, int comicId, String ids, ResultListener listener) {
        WebLoader.loadWithFlags(post(CARTOON_BUY).addQuery("type", type).addQuery("cartoon_id", comicId)
                .addQuery("episode_ids", ids), PostResult.class, listener, 0, bundle("detail_id", comicId));
    }

    /** Buys every locked episode of the title with coins; type 4. */
    public static void collectCartoon(int type, int comicId, ResultListener listener) {
        WebLoader.loadWithFlags(post(CARTOON_BUY).addQuery("type", type).addQuery("cartoon_id", comicId),
                PostResult.class, listener, 0, bundle("detail_id", comicId));
    }

    public static void fetchBuyEpisodeInfo(int episodeId, ResultListener listener) {
        WebLoader.loadWithFlags(get(BUY_INFO).addQuery("episode_id", episodeId), BuyEpisodeInfoResult.class, listener,
                0, bundle("episode_id", episodeId));
    }

    /** Unlocks the episode with a read coupon. */
    public static void fetchUserReadCoupon(int episodeId, ResultListener listener) {
        WebLoader.loadWithFlags(post(READ_COUPON_USE).addQuery("episode_id", episodeId), UserReadCouponResult.class,
                listener, 0, bundle("episode_id", episodeId));
    }

    public static void fetchReadCoupons(int cartoonId, ResultListener listener) {
        WebLoader.loadWithFlags(get(READ_COUPONS).addQuery("cartoon_id", cartoonId), ReadCouponResult.class, listener,
                0, bundle("detail_id", cartoonId));
    }

    public static void fetchReadCouponsAsync(int comicId, ResultListener listener) {
        WebLoader.loadWithFlags(get(READ_COUPONS).addQuery("cartoon_id", comicId).setRefresh(true), ReadCouponResult.class,
                listener, 0, bundle("detail_id", comicId));
    }

    public static void fetchSubscribeStatus(int comicId, ResultListener listener) {
        WebLoader.loadWithFlags(get(SUBSCRIBE_STATUS).addQuery("cartoon_id", comicId), SubscribeStatusResult.class,
                listener, 0, bundle("cartoon_id", comicId));
    }

    /** status 1 turns auto-buy on for the title, -1 off. */
    public static void postCartoonStatus(int status, int comicId, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(post(AUTO_BUY).addQuery("status", status).addQuery("cartoon_id", comicId),
                PostResult.class, eventBus, ErrorCodes.AUTO_BUY_REQUEST, bundle("cartoon_id", comicId, "type", status));
    }

    /** Auto-buys the next episode when auto-buy is on for the title. */
    public static void postEpisodesSubscribe(int comicId, int episodeId, ResultListener listener) {
        WebLoader.postQuietly(post(EPISODE_SUBSCRIBE).addQuery("cartoon_id", comicId).addQuery("episode_id", episodeId),
                PostResult.class, listener, 0, bundle("cartoon_id", comicId, "episode_id", episodeId));
    }

    public static void fetchDownloadPayInfo(int comicId, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(DOWNLOAD_PAY_INFO).addQuery("cartoon_id", comicId),
                DownloadEpisodePayInfoResult.class, eventBus, ErrorCodes.requestErrorCode, bundle("cartoon_id", comicId));
    }

    // ---- payments and rewards ----

    public static void fetchPaymentItems(EventBus eventBus) {
        WebLoader.loadToEventBus(get(PAYMENT_ITEMS), PaymentItemResult.class, eventBus);
    }

    private static HttpRequest purchaseRequest(String path, Purchase purchase, HistoryOrder order) {
        String productId = purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0);
        return post(path).addQuery("product_id", productId).addQuery("order_id", order.orderId)
                .addQuery("purchase_time", order.purchaseTime).addQuery("purchase_state", purchase.getPurchaseState())
                .addQuery("purchase_token", purchase.getPurchaseToken()).addQuery("receipt", order.encryptedReceipt)
                .addQuery("signature", order.encryptedSignature);
    }

    private static Bundle purchaseBundle(Purchase purchase, boolean autoSubscription) {
        Bundle bundle = bundle("pay_origin_json", purchase.getOriginalJson(), "is_auto_subs", autoSubscription,
                "state", purchase.getPurchaseState());
        bundle.putString("pay_purchase", purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0));
        return bundle;
    }

    /** Hands a Play purchase to the server, which credits its coins once per order. */
    public static void postGooglePurchase(Purchase purchase, HistoryOrder order, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(purchaseRequest(PAYMENT_GOOGLE, purchase, order), PostResult.class, eventBus,
                ErrorCodes.PAYMENT_REQUEST, purchaseBundle(purchase, false));
    }

    public static void postSubscribePurchase(Purchase purchase, HistoryOrder order, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(purchaseRequest(PAYMENT_SUBSCRIPTION, purchase, order), PostResult.class, eventBus,
                ErrorCodes.PAYMENT_REQUEST, purchaseBundle(purchase, purchase.isAutoRenewing()));
    }

    /**
     * Uploads a stored subscription receipt on the calling thread; the server's answer when it
     * accepted the receipt, else null.
     */
    public static PostResult loadPurchaseResult(HistoryOrder order) {
        Object result = WebLoader.fetchSync(post(PAYMENT_SUBSCRIPTION).addQuery("order_id", order.orderId)
                .addQuery("purchase_time", order.purchaseTime).addQuery("receipt", order.encryptedReceipt)
                .addQuery("signature", order.encryptedSignature), PostResult.class);
        return result instanceof PostResult && ((PostResult) result).isSuccess() ? (PostResult) result : null;
    }

    /** The next page of recharge records; the items arrive as a ListResult. */
    public static void fetchRechargeRecords(EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(RECHARGE_RECORDS).setGetMore(true), RechargeRecordResult.class, eventBus,
                ErrorCodes.NETWORK_ERROR, null);
    }

    public static void fetchRechargeRecordsRefresh(EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(RECHARGE_RECORDS).setRefresh(true), RechargeRecordResult.class, eventBus,
                ErrorCodes.NETWORK_ERROR, null);
    }

    /** Gives count coins to the title. */
    public static void requestReward(Context context, int detailId, int count, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(post(REWARD_POST).addQuery("cartoon_id", detailId).addQuery("amount", count),
                PostResult.class, eventBus, ErrorCodes.REWARD_POST, bundle("detail_id", detailId, "REWARD_COUNT", count));
    }

    public static void fetchRewardList(int cartoonId, int rewardType, EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(get(REWARD_LIST).addQuery("cartoon_id", cartoonId).addQuery("type", rewardType)
                        .setRefresh(true),
                RewardListResult.class, eventBus, ErrorCodes.REWARD_LIST, bundle("detail_id", cartoonId, "type", rewardType));
    }

    // ---- the user ----

    private static HttpRequest profileRequest() {
        return get(USER_PROFILE).setRefresh(true);
    }

    /** The profile of the logged-in account; type is the login kind, handed back in the extras. */
    public static void fetchUserProfile(int newUserFlag, String type, ResultListener listener) {
        WebLoader.loadWithFlags(profileRequest().addQuery("new_user", newUserFlag).addQuery("type", type),
                UserProfileResult.class, listener, ErrorCodes.userProfileRequest, bundle("type", type));
    }

    public static void fetchUserProfileAll(ResultListener listener) {
        WebLoader.loadWithFlags(profileRequest(), UserProfileResult.class, listener, ErrorCodes.USER_PROFILE_REQUEST, null);
    }

    public static void fetchUserProfileAsync(EventBus eventBus) {
        WebLoader.loadToEventBus(profileRequest(), UserProfileResult.class, eventBus);
    }

    /** Tells the server which push token belongs to this device (and account, when logged in). */
    public static void registerPushToken() {
        String token = PrefsHelper.getFcmToken(SdkApplication.getInstance());
        WebLoader.postQuietly(post(PUSH_TOKEN).addQuery("push_token", token), PostResult.class,
                null, 0, null);
    }

    // ---- app configuration and messages ----

    public static void fetchAppConfig(ResultListener listener) {
        WebLoader.load(get(APP_CONFIG), AppConfigResult.class, listener);
    }

    public static void fetchConfiguration(ResultListener listener) {
        WebLoader.load(get(CONFIGURATION), ApiConfiguration.class, listener);
    }

    public static void fetchForceVersion(ResultListener listener) {
        WebLoader.load(get(FORCE_VERSION), ForceVersionResult.class, listener);
    }

    public static void fetchVersion(ResultListener listener) {
        WebLoader.loadWithFlags(get(VERSION), VersionResult.class, listener, ErrorCodes.VERSION, null);
    }

    public static void fetchHomeDialog(ResultListener listener) {
        WebLoader.loadWithFlags(get(HOME_DIALOG), HomeDialogResult.class, listener, ErrorCodes.HOME_DIALOG, null);
    }

    public static void fetchNotice(int latestId, ResultListener listener) {
        WebLoader.loadWithFlags(get(NOTICES).addQuery("latest_id", latestId), NoticeResult.class, listener,
                ErrorCodes.NOTICE, null);
    }

    public static void fetchMangaMessages(int loginStatus, ResultListener listener) {
        WebLoader.loadWithFlags(get(MANGA_MESSAGES).addQuery("login_status", loginStatus).setRefresh(true),
                MangaMessageResult.class, listener, ErrorCodes.MANGA_MESSAGE, null);
    }

    private static HttpRequest otherMessagesRequest(int type) {
        return get(OTHER_MESSAGES).addQuery("type", type);
    }

    /** The first page of replies to the user's comments; the items arrive as a ListResult. */
    public static void fetchOtherMessages(EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(otherMessagesRequest(0).setRefresh(true), OtherMessageResult.class, eventBus,
                ErrorCodes.REQUEST_ERROR, bundle("type", 0));
    }

    public static void fetchOtherMessagesMore(EventBus eventBus) {
        WebLoader.loadToEventBusWithFlags(otherMessagesRequest(0).setGetMore(true), OtherMessageResult.class, eventBus,
                ErrorCodes.RESPONSE_ERROR, bundle("type", 0));
    }

    public static void fetchOtherMessageFirst(EventBus eventBus, int type, int from) {
        WebLoader.loadToEventBusWithFlags(otherMessagesRequest(type).addQuery("from", from).setRefresh(true),
                OtherMessageResult.class, eventBus, ErrorCodes.REQUEST_ERROR, bundle("type", type));
    }

    public static void fetchOtherMessageMore(EventBus eventBus, int type, int from) {
        WebLoader.loadToEventBusWithFlags(otherMessagesRequest(type).addQuery("from", from).setGetMore(true),
                OtherMessageResult.class, eventBus, ErrorCodes.RESPONSE_ERROR, bundle("type", type));
    }

    private static HttpRequest tidingRequest(int userId, int type, String token) {
        return get(TIDINGS).addQuery("user_id", userId).addQuery("type", type).addQuery("access_token", token);
    }

    /** The newest page of the user's activity; older pages follow by max id. */
    public static void fetchMaxIdTiding(EventBus eventBus, int userId, int type, String token) {
        WebLoader.loadToEventBusWithFlags(tidingRequest(userId, type, token).setRefresh(true), GetMaxIdTidingResult.class,
                eventBus, ErrorCodes.TIDING_LIST, bundle("type", type));
    }

    public static void loadMoreMaxIdTiding(EventBus eventBus, int userId, int type, String token) {
        WebLoader.loadToEventBusWithFlags(tidingRequest(userId, type, token).setGetMore(true), GetMaxIdTidingResult.class,
                eventBus, ErrorCodes.TIDING_LIST, bundle("type", type));
    }

    public static void fetchTopBarMessages(int maxId, String allIds, ResultListener listener) {
        WebLoader.loadWithFlags(get(TOP_BAR_MESSAGES).addQuery("max_id", maxId).addQuery("all_ids", allIds),
                PushMessagesDataResult.class, listener, ErrorCodes.SUCCESS, null);
    }

    public static void closeTopBarMessage(int id, ResultListener listener) {
        WebLoader.postQuietly(post(TOP_BAR_MESSAGE_CLOSE).addQuery("id", id), PostResult.class, listener, 0, null);
    }

    // ---- favourites and history of the account ----

    /** The latest episode counts of the favourites with the given ids ("1,2,3"). */
    public static void fetchFavoriteUpdates(EventBus eventBus, String ids) {
        WebLoader.loadToEventBusWithFlags(get(FAVORITE_UPDATES).addQuery("ids", ids).setRefresh(true),
                FavoriteUpdateResult.class, eventBus, ErrorCodes.FAVORITE_UPDATE, null);
    }

    /**
     * Sends the local favourite changes ("id:type:operate:time,...") on the calling thread; the
     * answer holds the account's favourites after the merge ("id:type:time,...").
     */
    public static SynchronousCloudFavoriteResult fetchSynchronousFavorites(String body) {
        Object result = WebLoader.fetchSync(post(FAVORITE_SYNC).addQuery("data", body),
                SynchronousCloudFavoriteResult.class);
        return result instanceof SynchronousCloudFavoriteResult ? (SynchronousCloudFavoriteResult) result : null;
    }

    public static GetFavoriteDetailResult loadFavoriteDetail(String ids) {
        Object result = WebLoader.fetchSync(get(FAVORITE_DETAIL).addQuery("ids", ids),
                GetFavoriteDetailResult.class);
        return result instanceof GetFavoriteDetailResult ? (GetFavoriteDetailResult) result : null;
    }

    /** Sends the local history changes (JSON: hash, delete, update) on the calling thread. */
    public static SynchronousCloudHistoryResult fetchSynchronousHistory(String json) {
        Object result = WebLoader.fetchSync(post(HISTORY_SYNC).addQuery("data", json),
                SynchronousCloudHistoryResult.class);
        return result instanceof SynchronousCloudHistoryResult ? (SynchronousCloudHistoryResult) result : null;
    }

    // ---- tracking: sent, answer not looked at ----

    public static void postLinkTrack(Context context, int type, int id, String target, int subType, ResultListener listener) {
        WebLoader.postQuietly(post(TRACK_LINK).addQuery("type", type).addQuery("id", id)
                        .addQuery("target", target).addQuery("sub_type", subType),
                PostResult.class, listener, 0, null);
    }

    public static void postTrackIndex(String json) {
        WebLoader.postQuietly(post(TRACK_INDEX).addQuery("data", json), PostResult.class, null, 0, null);
    }

    public static void postTrackEvent(String json, ResultListener listener) {
        WebLoader.postQuietly(post(TRACK_EVENT).addQuery("data", json), PostResult.class, listener, 0, null);
    }

    /** kind: 1 comic, 2 video, 3 novel, 4 audio book. */
    public static void reportPlaybackProgress(int detailId, int episodeId, int kind, long seconds) {
        WebLoader.postQuietly(post(TRACK_PROGRESS).addQuery("cartoon_id", detailId).addQuery("episode_id", episodeId)
                .addQuery("type", kind).addQuery("seconds", String.valueOf(seconds)), PostResult.class, null, 0, null);
    }

    /** position: "banner" or "interstitial". */
    public static void postCartoonVendor(int comicId, String vendorKey, String position) {
        WebLoader.postQuietly(post(TRACK_VENDOR).addQuery("cartoon_id", comicId).addQuery("vendor", vendorKey)
                .addQuery("position", position), PostResult.class, null, 0, null);
    }
}
