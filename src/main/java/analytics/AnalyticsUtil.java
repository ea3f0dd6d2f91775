package analytics;

/**
 * Content type names sent with analytics events.
 */
public class AnalyticsUtil {

    /**
     * The name of a content type (ComicDetail.type): 1 comic, 2 video, 3 fiction, 4 sound
     * fiction; any other value gives "unknown".
     */
    public static String getTypeName(int type) {
        switch (type) {
            case 1:
                return "comic";
            case 2:
                return "video";
            case 3:
                return "fiction";
            case 4:
                return "sound_fiction";
            default:
                return "unknown";
        }
    }
}
