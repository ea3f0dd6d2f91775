/*
 * Carries the comic detail for the reward total and the episode for the like state and caption;
 * either may be null. Uses view type 2 and the footer sort key.
 */
package app.home.recommend;

import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;

public class FooterItem extends BaseItem {

    public ComicDetailResult.ComicDetail detail;
    public ComicDetailEpisodesResult.ComicEpisode episode;

    public FooterItem() {
        setViewType(2);
        setOrder(ItemOrder.ORDER_FOOTER);
    }
}
