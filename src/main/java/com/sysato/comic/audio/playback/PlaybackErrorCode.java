package com.sysato.comic.audio.playback;

/**
 * Why audio playback stopped. The code travels as the PlaybackStateCompat error code, so screens
 * compare state.getErrorCode() with getCode(); the message goes with it as the error message.
 */
public enum PlaybackErrorCode {
    NONE(0, "none"),
    ERROR_PLAYING(1, "playback error"),
    ERROR_LOAD_EPISODES(2, "episodes failed to load"),
    NEED_PAY(3, "episode needs to be bought"),
    NO_NEXT(4, "no next episode"),
    NO_PRE(5, "no previous episode"),
    SERVICE_DESTROY(6, "service destroyed");

    private final int code;
    private final String message;

    PlaybackErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
