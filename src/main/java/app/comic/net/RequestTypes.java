package app.comic.net;

import app.config.ErrorCodes;

/**
 * Request ids of the player's loads, read back from ResponseData.code in its video callback.
 */
public final class RequestTypes {

    /** The comic detail of the video. */
    public static final int DETAIL_TYPE = ErrorCodes.PLAYER_SOURCE;

    /** The video info (episodes, title). */
    public static final int VIDEO_INFO_TYPE = 20001;

    /** The play sites of one episode. */
    public static final int SITE_TYPE = 20002;

    /** The profile fetched again after a payment. */
    public static final int USER_PROFILE_TYPE = ErrorCodes.USER_PROFILE_REQUEST;

    private RequestTypes() {
    }
}
