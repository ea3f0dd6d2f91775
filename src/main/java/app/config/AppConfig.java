package app.config;

/**
 * Fixed settings of the comic app.
 */
public class AppConfig {

    // New-user flag kept by PrefsHelper.getNewUserFlag/setNewUserFlag: stateError until the
    // server has answered, then stateNormal (a new user) or stateActive (not new, or signed in).
    public static final int stateNormal = 0;
    public static final int stateActive = 1;
    public static final int stateError = -1;

    // Preference keys of the first-login guides (PrefsHelper.getBooleanPref).
    public static final String readFirstLoginGuideKey = "read_first_login_guide";
    public static final String personFirstLoginGuideKey = "person_first_login_guide";

    // Keys of the ad stores (AdStore.initStores) and of the ad slots that use them.

    public static String getUnlockKey() {
        return "comic_unlock";
    }

    public static String getTcadComicReadKey() {
        return "comic_read";
    }

    public static String getApiKey() {
        return "comic_api";
    }

    public static String getApiSecret() {
        return "comic_api_secret";
    }

    /**
     * The points task page, opened in WebViewActivity.
     */
    public static String getPointsTaskUrl() {
        return "https://points.example/web/tasks";
    }
}
