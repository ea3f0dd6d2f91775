package app.api;

import android.net.Uri;

public final class VideoUris {
    /**
     * Both builders give the same videos/<id> path and differ only in the play query. For example,
     * id 42 gives videos/42?play=true.
     */
    public static Uri playVideoUri(int videoId) {
        return new Uri.Builder().scheme("truecolor-kankan")
                .authority("videos")
                .appendPath(String.valueOf(videoId))
                .appendQueryParameter("play", "true")
                .build();
    }

    public static Uri videoUri(int videoId) {
        return new Uri.Builder().scheme("truecolor-kankan")
                .authority("videos")
                .appendPath(String.valueOf(videoId))
                .appendQueryParameter("play", "false")
                .build();
    }
}
