/*
 * Declares the callbacks a purchase flow reports to: episode clicks, pay-button clicks with their
 * episode, position changes, and the success or failure event of a purchase.
 */
package app.buy.listener;

import app.buy.event.BuyEpisodeFailed;
import app.buy.event.BuyEpisodeSuccess;
import app.buy.ui.PayClickEvent;

import com.sysato.comic.models.ComicDetailEpisodesResult;

public interface BuyCallback {

    void onEpisodeClick(ComicDetailEpisodesResult.ComicEpisode episode);


    void onBuyClick(PayClickEvent event, ComicDetailEpisodesResult.ComicEpisode episode);

    void onPositionChanged(int position);

    void onBuySuccess(BuyEpisodeSuccess success);

    void onBuyFailed(BuyEpisodeFailed failed);

}
