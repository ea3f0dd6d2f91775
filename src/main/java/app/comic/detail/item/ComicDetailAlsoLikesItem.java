/*
 * Holds the comic detail and the list of also-liked comics for one detail-page row.
 */
package app.comic.detail.item;

import com.sysato.comic.models.ApiCartooncontentAlsoLikesResult;
import com.sysato.comic.models.ComicDetailResult;

import app.detail.binder.ItemTypes;
import app.detail.binder.OrderedItem;

import java.util.List;

public class ComicDetailAlsoLikesItem extends OrderedItem  {
    public List<ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult> alsoLikes;
    public ComicDetailResult.ComicDetail detail;

    public ComicDetailAlsoLikesItem(ComicDetailResult.ComicDetail detail, List<ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult> alsoLikes) {
        this.detail = detail;
        this.alsoLikes = alsoLikes;
        this.setId(5);//标明这条是猜你也喜欢条目
        // Id and order are set separately; here id 5 pairs with the sixth order slot.
        this.setOrder(ItemTypes.TYPE_SIXTH);
    }  
}
