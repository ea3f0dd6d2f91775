package app.context.data;

import android.content.Context;

/**
 * Holds the app's channel and install referrer, handed on by SdkApplication and SdkConfig at start-up, for the
 * reports that send them.
 */
public final class SearchRepository {
    private static volatile String channel;
    private static volatile String referrer;

    private SearchRepository() {
    }

    public static void setChannel(String value) {
        channel = value;
    }

    public static void setReferrer(Context context, String value) {
        referrer = value;
    }
}
