/*
 * Holds the comic detail and a list of recommended comics for the recommendation row.
 */
package app.comic.detail.item;

import com.sysato.comic.models.ApiCartoonsRecommendResult;
import com.sysato.comic.models.ComicDetailResult;

import app.detail.binder.ItemTypes;
import app.detail.binder.OrderedItem;

import java.util.List;

public class ComicDetailRecommendItem extends OrderedItem  {

    public List<ApiCartoonsRecommendResult.ApiCartoonsRecommend> recommends;
    public ComicDetailResult.ComicDetail detail;

    public ComicDetailRecommendItem(ComicDetailResult.ComicDetail detail, List<ApiCartoonsRecommendResult.ApiCartoonsRecommend> recommends) {
        this.detail = detail;
        this.recommends = recommends;
        // Id 6 does not match the order: this row takes the fourth slot, so ids cannot be used to
        // predict position.
        this.setId(6);//标明这条是推荐信息条目
        this.setOrder(ItemTypes.TYPE_FOURTH);
    }  
}
