/*
 * Wraps the purchase info returned for an episode in an event object.
 */
package app.buy.event;

import com.sysato.comic.models.buy.BuyEpisodeInfoResult;

/**
 * 购买章节返回的数据类
 */

public class BuyEpisodeInfoEvent {

    public BuyEpisodeInfoResult.BuyEpisodeInfo episodeInfo;

    /**
     * Only episodeInfo is stored; the eventType and episodeId arguments are not kept anywhere.
     */
    public static BuyEpisodeInfoEvent create(int eventType, int episodeId, BuyEpisodeInfoResult.BuyEpisodeInfo episodeInfo) {
        BuyEpisodeInfoEvent event = new BuyEpisodeInfoEvent();
        event.episodeInfo = episodeInfo;
        return event;
    }
}
