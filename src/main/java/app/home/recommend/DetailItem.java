/*
 * List header item that carries one comic detail, one picture result, an episode id and download
 * and load-failure flags, with view type 0.
 */
package app.home.recommend;

import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.ComicDetailResult;

public class DetailItem extends BaseItem {

    public ApiComicPicturesResult.ApiPictureResult picture;
    public ComicDetailResult.ComicDetail detail;
    public boolean downloaded;
    public boolean loadFailed;
    public int episodeId;

    public DetailItem() {
        setViewType(0);
        setOrder(ItemOrder.ORDER_HEADER);
    }
}
