/*
 * Carries the comic detail for the cover row, tagged id 0 and placed in the first order slot.
 */
package app.comic.detail.item;

import com.sysato.comic.models.ComicDetailResult;

import app.detail.binder.ItemTypes;
import app.detail.binder.OrderedItem;

public class ComicDetailCoverItem extends OrderedItem {

    public ComicDetailResult.ComicDetail detail;

    public ComicDetailCoverItem(ComicDetailResult.ComicDetail detail) {
        this.detail = detail;
        this.setId(0);  //标明这条是表层封面信息条目
        this.setOrder(ItemTypes.TYPE_FIRST);
    }

}
