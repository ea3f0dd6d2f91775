/*
 * Carries a content result as a plain value object: a type code, the episode id and a message.
 */
package app.buy.event;

public class ShowContentResult {

    public int type;

    public int episodeId;

    public String message;


    /**
     * Stores the three arguments as given, with no validation, so message may be null.
     */
    public static ShowContentResult create(int type, int episodeId, String message) {
        ShowContentResult result = new ShowContentResult();
        result.type = type;
        result.episodeId  = episodeId;
        result.message = message;
        return result;
    }

    @Override
    public String toString() {
        return "ShowContentResult{" +
                "type=" + type +
                ", episodeId=" + episodeId +
                ", message='" + message + '\'' +
                '}';
    }
}
