/*
 * Requests the forum video list of a given type, either as a fresh first page or as the next page,
 * and posts the parsed ForumVideos to the caller's EventBus; the two methods differ only in the
 * refresh or get-more flag.
 */
package d.g.b.forum;

import com.sysato.community.models.ForumVideos;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebLoader;

import app.api.ApiUrls;
import org.greenrobot.eventbus.EventBus;

/**
 *  论坛视频的api
 */
public class ForumVideosApi
{
    public static void refreshVideos(EventBus eventBus, int type)
    {
        String urlStr = ApiUrls.ForumApi.forumVideosUrl();
        HttpRequest request = HttpRequest.get(urlStr)
                .setRefresh(true)
                .addQuery("type", type);

        WebLoader.loadToEventBus(request, ForumVideos.class, eventBus);
    }

    public static void loadMoreVideos(EventBus eventBus, int type)
    {
        String urlStr = ApiUrls.ForumApi.forumVideosUrl();
        HttpRequest request = HttpRequest.get(urlStr)
                .setGetMore(true)
                .addQuery("type", type);

        WebLoader.loadToEventBus(request, ForumVideos.class, eventBus);
    }
}
