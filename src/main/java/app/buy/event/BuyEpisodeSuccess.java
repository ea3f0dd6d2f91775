/*
 * Carries the details of a successful episode purchase as a plain value object whose public fields
 * are filled in one step by the static factory.
 */
package app.buy.event;

/**
 * 购买成功事件
 */

public class BuyEpisodeSuccess {

    public int eventType;

    public int episodeId;

    public int episodeIndex;

    public String message;

    /**
     * Copies all four arguments unchanged into a new instance and does no checks, so message may
     * be null.
     */
    public static BuyEpisodeSuccess create(int eventType, int episodeId, int episodeIndex, String message) {
        BuyEpisodeSuccess buy = new BuyEpisodeSuccess();
        buy.eventType = eventType;
        buy.episodeId = episodeId;
        buy.episodeIndex = episodeIndex;
        buy.message = message;
        return buy;
    }

    @Override
    public String toString() {
        return "BuyEpisodeSuccess{" +
                "eventType=" + eventType +
                ", episodeId=" + episodeId +
                ", episodeIndex=" + episodeIndex +
                ", message='" + message + '\'' +
                '}';
    }
}
