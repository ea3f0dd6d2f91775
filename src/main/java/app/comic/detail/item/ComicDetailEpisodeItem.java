/*
 * Pairs the comic detail with one episode for an episode row, tagged id 2 and placed in the third
 * order slot. Both fields are public and are stored as passed, without checks.
 */
package app.comic.detail.item;

import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;

import app.detail.binder.ItemTypes;
import app.detail.binder.OrderedItem;

public class ComicDetailEpisodeItem extends OrderedItem {

    public ComicDetailResult.ComicDetail detail;
    public ComicDetailEpisodesResult.ComicEpisode episode;

    public ComicDetailEpisodeItem(ComicDetailResult.ComicDetail detail, ComicDetailEpisodesResult.ComicEpisode episode) {
        this.detail = detail;
        this.episode = episode;
        this.setId(2);  //标明这条是剧集条目
        this.setOrder(ItemTypes.TYPE_THIRD);
    }  
}
