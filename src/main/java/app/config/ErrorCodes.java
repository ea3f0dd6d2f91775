package app.config;

/**
 * Request ids. A request started through HttpApi or PassportApi carries one of these; the
 * ResponseData or RequestError that comes back carries it again (as code, requestId, requestType,
 * requestCode or type), so one listener or event bus can tell its replies apart. Every id is a
 * distinct int, and none is 0 (the flags callers pass when they need no id).
 */
public class ErrorCodes {

    // Home screen (HomeActivity)
    public static final int HOME_DIALOG = 10001;
    public static final int MANGA_MESSAGE = 10002;
    public static final int VERSION = 10003;
    public static final int NOTICE = 10004;
    public static final int COMIC_DETAIL = 10005;
    public static final int NETWORK_ERROR = 10006;

    // Opening a title from a link (ComicBaseActivity)
    public static final int comicDetailRequest = 10007;
    public static final int episodeDetailRequest = 10008;
    public static final int bookDetailRequest = 10009;

    // Sign-in and profile: PassportApi.loginWithGoogle/loginWithFacebook, register;
    // HttpApi.fetchUserProfile, fetchUserProfileAll;
    // PassportApi.updateNickname/updateGender/updateBirthday, uploadImage
    public static final int loginRequest = 10010;
    public static final int userProfileRequest = 10011;
    public static final int RESPONSE_REGISTER_ID = 10012;
    public static final int USER_PROFILE_REQUEST = 10013;
    public static final int UPDATE_PROFILE = 10014;
    public static final int CHANGE_IMAGE = 10015;

    // Ids the callers pass to HttpApi.fetchComicDetail/fetchComicDetailAsync
    public static final int REQUEST_COMIC_DETAIL = 10016;
    public static final int DETAIL_FETCH = 10017;
    public static final int DETAIL_FLAG = 10018;
    public static final int DETAIL_REQUEST = 10019;
    public static final int DETAIL_SOURCE = 10020;
    public static final int DETAIL = 10021;
    public static final int VIDEO_DETAIL = 10022;
    public static final int PLAYER_SOURCE = 10023;
    public static final int DEFAULT_ERROR_CODE = 10024;

    // Reading: fetchCustomContent, fetchComicPictures, fetchBookChapters, postEpisodeLike
    public static final int CUSTOM_CONTENT_ERROR = 10025;
    public static final int PICTURE_ERROR = 10026;
    public static final int GET_BOOK_CHAPTER_CONTENT = 10027;
    public static final int LIKE_EPISODE = 10028;

    // Comments: postEpisodeComment, postCommentContent, postComment/postReply, postCommentUpvote
    // (type 1 comment, else reply), deleteComment (same), fetchCommentDetail, comment count, share
    public static final int COMMENT_POST = 10029;
    public static final int COMMENT_POSTED = 10030;
    public static final int POST_COMMENT = 10031;
    public static final int POST_REPLY = 10032;
    public static final int UPVOTE_COMMENT = 10033;
    public static final int UPVOTE_REPLY = 10034;
    public static final int DELETE_COMMENT = 10035;
    public static final int DELETE_REPLY = 10036;
    public static final int COMMENT_DETAIL = 10037;
    public static final int COMMENT_COUNT = 10038;
    public static final int SHARE_RESULT = 10039;

    // Money and rewards: requestReward, fetchRewardList, postCartoonStatus (auto-buy), Google Play
    // purchase upload
    public static final int REWARD_POST = 10040;
    public static final int REWARD_LIST = 10041;
    public static final int AUTO_BUY_REQUEST = 10042;
    public static final int PAYMENT_REQUEST = 10043;

    // Lists: channel order, category list and its next page, ranking and its next page, tidings,
    // other messages, download selection, channel tabs
    public static final int REQUEST_CHANNEL_ORDERS = 10044;
    public static final int REQUEST_CATEGORY_LIST = 10045;
    public static final int REQUEST_CATEGORY_LIST_MORE = 10046;
    public static final int RANK_CARTOON_ERROR = 10047;
    public static final int RANK_CARTOON_MORE_ERROR = 10048;
    public static final int TIDING_LIST = 10049;
    public static final int REQUEST_ERROR = 10050;
    public static final int RESPONSE_ERROR = 10051;
    public static final int requestErrorCode = 10052;
    public static final int CHANNEL_TAB_REQUEST_ERROR = 10053;

    // Background: favorite update (ComicService), top-bar push messages (fetchTopBarMessages)
    public static final int FAVORITE_UPDATE = 10054;
    public static final int SUCCESS = 10055;

    // Pages of the wallet (PayGoogleLauncher.openPayPage): product 1, product 2, any other

    public static int walletPageIdOne() {
        return 10901;
    }

    public static int walletPageIdTwo() {
        return 10902;
    }

    public static int walletPageIdDefault() {
        return 10900;
    }

    // Web pages opened in WebViewActivity

    /**
     * The caller appends "?cartoon_id=" and the title's id.
     */
    public static String getReadCouponUrl() {
        return "https://comic.example/web/readCoupon";
    }

    public static String getRechargeHistoryUrl() {
        return "https://comic.example/web/rechargeHistory";
    }
}
