/*
 * Carries the comic detail for the summary row, tagged id 1 and placed in the TYPE_BASE order slot
 * rather than a numbered one.
 */
package app.comic.detail.item;

import com.sysato.comic.models.ComicDetailResult;

import app.detail.binder.ItemTypes;
import app.detail.binder.OrderedItem;

public class ComicDetailSummaryItem extends OrderedItem {
    public ComicDetailResult.ComicDetail detail;

    public ComicDetailSummaryItem(ComicDetailResult.ComicDetail detail) {
        this.detail = detail;
        this.setId(1);  //标明这条是简介信息条目
        this.setOrder(ItemTypes.TYPE_BASE);
    }  
}
