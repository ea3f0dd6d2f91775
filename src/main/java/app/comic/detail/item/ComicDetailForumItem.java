/*
 * Pairs the comic detail with its forum data for the forum row, tagged id 4 and placed in the
 * fifth order slot. Both fields are public and stored as passed.
 */
package app.comic.detail.item;

import com.sysato.comic.models.ApiDetailForumResult;
import com.sysato.comic.models.ComicDetailResult;

import app.detail.binder.ItemTypes;
import app.detail.binder.OrderedItem;

public class ComicDetailForumItem extends OrderedItem  {

    public ApiDetailForumResult.DetailForumResult forum;
    public ComicDetailResult.ComicDetail detail;

    public ComicDetailForumItem(ComicDetailResult.ComicDetail detail, ApiDetailForumResult.DetailForumResult forum) {
        this.detail = detail;
        this.forum = forum;
        this.setId(4); //标明这条是论坛的条目
        this.setOrder(ItemTypes.TYPE_FIFTH);
    }  
}
