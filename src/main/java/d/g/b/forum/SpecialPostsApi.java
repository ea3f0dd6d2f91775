/*
 * Fetches the forum channel list and the posts of a special topic, posting parsed results to the
 * caller's EventBus. The refresh and load-more calls for special posts share a URL and the id and
 * sort_type queries and differ only in the flag set on the request.
 */
package d.g.b.forum;

import com.sysato.community.models.GetChannelResult;
import com.sysato.community.models.SpecialPosts;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebLoader;

import app.api.ApiUrls;
import org.greenrobot.eventbus.EventBus;

/**
 * 专题帖子
 */
public class SpecialPostsApi {
    public static void getChannels(EventBus evenBus){
        String url = ApiUrls.ForumApi.forumChannelsUrl();

        // No paging flags are set, so the channel list is fetched as a single request.
        HttpRequest httpRequest = HttpRequest.get(url);
        WebLoader.loadToEventBus(httpRequest, GetChannelResult.class, evenBus);

    }
    public static void refreshSpecialPosts(EventBus eventBus, int id, String sortType){
        String url = ApiUrls.ForumApi.specialPostsUrl();

        HttpRequest httpRequest = HttpRequest.get(url).setRefresh(true).addQuery("id",id)
                .addQuery("sort_type",sortType);

        WebLoader.loadToEventBus(httpRequest,SpecialPosts.class,eventBus);
    }

    public static void loadMoreSpecialPosts(EventBus eventBus, int id, String sortType)
    {
        String url = ApiUrls.ForumApi.specialPostsUrl();

        HttpRequest httpRequest = HttpRequest.get(url).setGetMore(true).addQuery("id",id)
                .addQuery("sort_type",sortType);

        WebLoader.loadToEventBus(httpRequest,SpecialPosts.class,eventBus);
    }
}
