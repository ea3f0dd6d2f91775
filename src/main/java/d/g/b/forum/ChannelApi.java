/*
 * Builds GET requests for the channel list, the room list of one game and a single live room, and
 * hands them to WebLoader. The list calls come in refresh and load-more pairs that share a URL and
 * page size and differ only in the flag set on the request. List results are parsed into model
 * classes and posted to the caller's EventBus, while fetchLiveRoom returns its result directly.
 */
package d.g.b.forum;

import com.sysato.community.models.ApiLiveRoomResult;
import com.sysato.community.models.ChannelsList;
import com.sysato.community.models.RoomsList;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebLoader;

import app.api.ApiUrls;
import org.greenrobot.eventbus.EventBus;

/**
 * 频道的api
 */
public class ChannelApi
{
    /**
     * Page size sent as the limit query on every list request here, so both channel and room pages
     * ask for 18 entries.
     */
    public static final int DEFAULT_GET_COUNT = 18;

    public static void refreshChannels(EventBus eventBus)
    {
        String urlStr = ApiUrls.StationApi.channelListUrl();
        HttpRequest request = HttpRequest.get(urlStr)
                .setRefresh(true)
                .addQuery("limit", DEFAULT_GET_COUNT);

        // Uses the same code 1004 as loadMoreChannels, so refresh and load-more pages of channels
        // are posted under one flag.
        WebLoader.loadToEventBusWithFlags(request, ChannelsList.class, eventBus, 1004, null);
    }

    public static void loadMoreChannels(EventBus eventBus)
    {
        String urlStr = ApiUrls.StationApi.channelListUrl();
        HttpRequest request = HttpRequest.get(urlStr)
                .setGetMore(true)
                .addQuery("limit", DEFAULT_GET_COUNT);

        WebLoader.loadToEventBusWithFlags(request, ChannelsList.class, eventBus, 1004, null);
    }

    public static void loadGameRooms(EventBus eventBus, int gameId)
    {
        String urlStr = ApiUrls.StationApi.roomListUrl();
        HttpRequest request = HttpRequest.get(urlStr)
                .setRefresh(true)
                .addQuery("game_id", gameId)
                .addQuery("limit", DEFAULT_GET_COUNT);

        // Room lists go through the plain loader with no flag code, unlike the channel lists
        // above.
        WebLoader.loadToEventBus(request, RoomsList.class, eventBus);
    }

    public static void loadMoreGameRooms(EventBus eventBus, int gameId)
    {
        String urlStr = ApiUrls.StationApi.roomListUrl();
        HttpRequest request = HttpRequest.get(urlStr)
                .setGetMore(true)
                .addQuery("game_id", gameId)
                .addQuery("limit",DEFAULT_GET_COUNT);

        WebLoader.loadToEventBus(request, RoomsList.class, eventBus);
    }

    public static ApiLiveRoomResult fetchLiveRoom(int channelId)
    {
        ApiLiveRoomResult result = null;

        String urlStr = ApiUrls.StationApi.zhanqiRoomUrl(channelId);
        HttpRequest request = HttpRequest.get(urlStr).setRefresh(true);
        // Unlike the list calls, the result comes back from WebLoader.fetchSync as the return
        // value of this method rather than being posted to an EventBus.
        result = (ApiLiveRoomResult) WebLoader.fetchSync(request,ApiLiveRoomResult.class);

        return result;
    }
}
