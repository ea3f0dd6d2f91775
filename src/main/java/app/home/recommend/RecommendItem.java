/*
 * List item with view type 3 and reserved order, carrying the recommended comics, the viewed comic
 * and the position used in click reports.
 */
package app.home.recommend;

import com.sysato.comic.models.ApiCartoonsRecommendResult;
import com.sysato.comic.models.ComicDetailResult;

import java.util.List;

public class RecommendItem extends BaseItem {

    public int position;
    public ComicDetailResult.ComicDetail detail;
    public List<ApiCartoonsRecommendResult.ApiCartoonsRecommend> recommends;

    public RecommendItem() {
        setViewType(3);
        setOrder(ItemOrder.ORDER_RESERVED);
    }
}
