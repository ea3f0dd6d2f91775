/*
 * Carries the comic detail for the basic-information row, marked with id 3 and placed in the
 * second order slot; detail is declared non-null.
 */
package app.comic.detail.item;

import androidx.annotation.NonNull;

import com.sysato.comic.models.ComicDetailResult;

import app.detail.binder.ItemTypes;
import app.detail.binder.OrderedItem;

public class ComicDetailBasicItem extends OrderedItem  {

    @NonNull
    public ComicDetailResult.ComicDetail detail;

    public ComicDetailBasicItem(@NonNull ComicDetailResult.ComicDetail detail) {
        this.detail = detail;
        this.setId(3);  //标明这条是基本信息条目
        this.setOrder(ItemTypes.TYPE_SECOND);
    }  
}
