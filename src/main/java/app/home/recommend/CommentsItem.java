/*
 * Holds the comments for the comment block plus their overall count, with view type 4 and
 * ORDER_COMMENTS, the highest ItemOrder key.
 */
package app.home.recommend;

import com.sysato.comic.models.ApiEpisodeCommentResult;

import java.util.List;

public class CommentsItem extends BaseItem {

    public List<ApiEpisodeCommentResult.ApiEpisodeComment> comments;
    public int totalCount;

    public CommentsItem() {
        setViewType(4);
        setOrder(ItemOrder.ORDER_COMMENTS);
    }
}
