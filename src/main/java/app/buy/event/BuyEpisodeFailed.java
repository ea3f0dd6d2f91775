/*
 * Carries the details of a failed episode purchase as a plain value object whose public fields are
 * filled in one step by the static factory.
 */
package app.buy.event;

/**
 *
 * 购买失败事件
 */

public class BuyEpisodeFailed {

    public int eventType;

    public int episodeId;

    public int episodeIndex;

    public String message;

    /**
     * Copies all four arguments unchanged into a new instance and does no checks, so message may
     * be null.
     */
    public static BuyEpisodeFailed create(int eventType, int episodeId, int episodeIndex, String message) {
        BuyEpisodeFailed buy = new BuyEpisodeFailed();
        buy.eventType = eventType;
        buy.episodeId = episodeId;
        buy.episodeIndex = episodeIndex;
        buy.message = message;
        return buy;
    }

    @Override
    public String toString() {
        return "BuyEpisodeFailed{" +
                "eventType=" + eventType +
                ", episodeId=" + episodeId +
                ", episodeIndex=" + episodeIndex +
                ", message='" + message + '\'' +
                '}';
    }
}
