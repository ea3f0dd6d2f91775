/*
 * Loads Korean live and video listings. scheduleLiveTask runs a background task that fetches the
 * live data with WebLoader.fetchSync, flattens it into typed KoreaVideoItem rows with section
 * headers and span sizes, and posts that list, or a RequestError, to the EventBus. The separate
 * video list is paged through WebLoader with refresh and load-more calls under flag 1007.
 * KoreaVideoItem is the row model the task builds and posts.
 */
package d.g.b.forum;

import com.sysato.community.models.GetKoreaVideosListResult;
import com.sysato.community.models.GetKoreaVideosResult;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestError;
import com.bravovio.web.WebLoader;

import app.api.ApiUrls;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class KoreaVideosApi {
    public static void scheduleLiveTask(EventBus eventBus) {
        KoreaVideosTask koreaVideosTask = new KoreaVideosTask(eventBus);
        // The task runs under the name "live_task"; its results reach the caller only through the
        // EventBus passed in here.
        TaskRunner.execute("live_task", koreaVideosTask);
    }

    private static class KoreaVideosTask extends BackgroundTask {
        private EventBus callback;

        public KoreaVideosTask(EventBus eventBus) {
            this.callback = eventBus;
        }

        @Override
        protected void doInBackground() {
            String uri = ApiUrls.KoreaApi.koreaVideosUrl();
            HttpRequest httpRequest = HttpRequest.get(uri);
            GetKoreaVideosResult ret = (GetKoreaVideosResult) WebLoader.fetchSync(httpRequest, GetKoreaVideosResult.class);
            // A null or unsuccessful response posts a RequestError with code 1006 instead of a
            // list, so subscribers get one of two event types.
            if (ret != null && ret.isSuccess()) {
                List<KoreaVideoItem> items = new ArrayList<>();


                // With no liveVideos block the success path still posts, but an empty list.
                if (ret.liveVideos == null) {
                    callback.post(items);
                    return;
                }

                KoreaVideoItem item;

                GetKoreaVideosResult.Advance[] advances = ret.liveVideos.advances;
                // A section header is added only when its array has entries, so an empty section
                // leaves no header row behind.
                if (advances != null && advances.length != 0) {
                    item = new KoreaVideoItem(KoreaVideoItem.TYPE_LIVE_HEADER);
                    items.add(item);
                    for (int i = 0; i < ret.liveVideos.advances.length; i++) {
                        GetKoreaVideosResult.Advance live = ret.liveVideos.advances[i];
                        // Span sizes alternate by index: even positions get 3 and odd ones 5, so
                        // three advances yield a header followed by spans 3, 5, 3.
                        switch (i % 2) {
                            case 0:
                                item = new KoreaVideoItem(KoreaVideoItem.TYPE_BANNER_VIDEO_LIVE, live, 3);
                                items.add(item);
                                break;
                            case 1:
                                item = new KoreaVideoItem(KoreaVideoItem.TYPE_BANNER_VIDEO_LIVE, live, 5);
                                items.add(item);
                                break;
                        }
                    }
                }

                GetKoreaVideosResult.Live[] lives = ret.liveVideos.lives;
                if (lives != null && lives.length != 0) {
                    item = new KoreaVideoItem(KoreaVideoItem.TYPE_NORMAL_HEADER);
                    items.add(item);
                    // Normal videos follow the same pattern after the banner rows, so the list
                    // order is live header, banners, normal header, videos, with either section
                    // possibly absent.
                    for (int i = 0; i < ret.liveVideos.lives.length; i++) {
                        GetKoreaVideosResult.Live live = ret.liveVideos.lives[i];
                        switch (i % 2) {
                            case 0:
                                item = new KoreaVideoItem(KoreaVideoItem.TYPE_NORMAL_VIDEO, live, 3);
                                items.add(item);
                                break;
                            case 1:
                                item = new KoreaVideoItem(KoreaVideoItem.TYPE_NORMAL_VIDEO, live, 5);
                                items.add(item);
                                break;
                        }
                    }
                }


                callback.post(items);
            } else {
                callback.post(new RequestError(1006,null));
            }
        }
    }

    public static void loadMoreKoreaVideos(EventBus eventBus) {
        String apiUrl = ApiUrls.KoreaApi.koreaVideoListUrl();
        HttpRequest request = HttpRequest.get(apiUrl)
                .setGetMore(true);
        WebLoader.loadToEventBusWithFlags(request, GetKoreaVideosListResult.class, eventBus, 1007, null);
    }

    public static void refreshKoreaVideos(EventBus eventBus) {
        String apiUrl = ApiUrls.KoreaApi.koreaVideoListUrl();
        // Sets the refresh flag together with the get-more flag used by loadMoreKoreaVideos; both
        // methods post under code 1007.
        HttpRequest request = HttpRequest.get(apiUrl)
                .setRefresh(true)
                .setGetMore(true);
        WebLoader.loadToEventBusWithFlags(request, GetKoreaVideosListResult.class, eventBus, 1007, null);
    }

    /**
     * One row of the flattened list: header rows hold only itemType, with null live and advance
     * and a spanSize of 0; banner rows fill advance and normal rows fill live.
     */
    public static class KoreaVideoItem {
        public static final int TYPE_LIVE_HEADER = 0;
        public static final int TYPE_BANNER_VIDEO_LIVE = 1;
        public static final int TYPE_NORMAL_HEADER = 2;
        public static final int TYPE_NORMAL_VIDEO = 3;

        /**
         * One of the four TYPE_ constants above, telling which of the other fields are filled.
         */
        public int itemType;

        public GetKoreaVideosResult.Live live;
        public GetKoreaVideosResult.Advance advance;

        public int spanSize;

        public KoreaVideoItem(int itemType) {
            this.itemType = itemType;
        }

        public KoreaVideoItem(int itemType, GetKoreaVideosResult.Live live, int spanSize) {
            this.itemType = itemType;
            this.live = live;
            this.spanSize = spanSize;
        }

        public KoreaVideoItem(int itemType, GetKoreaVideosResult.Advance advance, int spanSize) {
            this.itemType = itemType;
            this.advance = advance;
            this.spanSize = spanSize;
        }
    }
}
