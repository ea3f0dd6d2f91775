/*
 * Receives the result of showing content and the purchase info event for an episode.
 */
package app.buy.listener;

import app.buy.event.BuyEpisodeInfoEvent;
import app.buy.event.ShowContentResult;

public interface ShowContentListener {

    void onShowContent(ShowContentResult result);

    void onBuyEpisodeInfo(BuyEpisodeInfoEvent event);
}
