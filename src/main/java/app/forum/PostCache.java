package app.forum;

import android.content.Context;

/**
 * Forum data kept on the device for one user (preferences file "post_cache_" + user id).
 */
public class PostCache {

    private static final String PREFS_PREFIX = "post_cache_";

    /**
     * Drops what is kept for the user, as after the user has sent a post; a null user id clears
     * nothing.
     */
    public static void clearUserCache(Context context, String userId) {
        if (context == null || userId == null) {
            return;
        }
        context.getSharedPreferences(PREFS_PREFIX + userId, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
