/*
 * Shows a pull-to-refresh vertical list of videos that KoreaVideosApi fetches, with results posted
 * back on a private EventBus that is registered in onAttach and unregistered in onDetach. The two
 * main-thread subscribers and the three listeners all write the same state (videoList, hasError,
 * hasMore) and then call refreshList. The adapter derives both its row count and every row's type
 * from that state, adding one trailing loading or error row after the items. The first page is
 * requested in onActivityCreated, and the scroll listener that asks for further pages is attached
 * only once a result arrives.
 */
package com.sysato.community.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.book.fiction.R;
import com.sysato.community.models.GetKoreaVideosListResult;
import com.sysato.community.layout.item.LiveListItem;
import com.sysato.community.view.LoadMoreScrollListener;
import com.sysato.community.view.NpaLinearLayoutManager;
import com.sysato.kankan.item.ItemListError;
import com.sysato.kankan.item.ItemListLoading;
import com.sysato.kankan.item.TextListItem;
import com.bravovio.web.ListResult;
import com.bravovio.web.RequestError;
import d.g.b.forum.KoreaVideosApi;
import app.api.VideoUris;
import app.melsano.MelsaNo;
import app.image.ImageLoader;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KoreaVideosFragment extends BaseFragment {
    private static final int TYPE_PADDING = 0;
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_ERROR = 2;
    private static final int TYPE_ITEM = 3;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private boolean hasError = false;
    private boolean hasMore = true;
    private EventBus eventBus;
    private List<GetKoreaVideosListResult.Live> videoList;
    private VideoListAdapter adapter;

    /**
     * Requests the next page only while the last result allowed more; once hasMore is false,
     * scrolling to the end does nothing.
     */
    private LoadMoreScrollListener loadMoreListener = new LoadMoreScrollListener() {
        @Override
        public void onLoadMore() {
            if (hasMore) {
                KoreaVideosApi.loadMoreKoreaVideos(eventBus);
            }
        }
    };

    /**
     * Clears the list and forces the state to "no error, more to come", so getItemCount is 1 and a
     * single loading row shows while the refresh request runs.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            hasError = false;
            hasMore = true;
            videoList = null;
            refreshList();
            KoreaVideosApi.refreshKoreaVideos(eventBus);
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Live object set in onBindViewHolder; a view with no tag is ignored.
            GetKoreaVideosListResult.Live video = (GetKoreaVideosListResult.Live) v.getTag();
            if (video == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putInt("EXTRA_PLAY_TYPE", 2);
            args.putString("video_title", video.title);
            MelsaNo.open(getBaseActivity(), VideoUris.playVideoUri(video.id), args);
        }
    };

    /**
     * The error path left videoList null, so clearing hasError and setting hasMore turns the lone
     * error row into a lone loading row until the reload answers.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hasError = false;
            hasMore = true;
            refreshList();
            KoreaVideosApi.loadMoreKoreaVideos(eventBus);
        }
    };

    @Override
    protected void bindViews() {

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        registerEventBus(eventBus);
    }

    private void refreshList() {
        // Drops cached holders before the full rebind, because the same position can change type
        // between states (for example from loading to error).
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the hierarchy in code rather than inflating it; recyclerView must exist here
        // because onActivityCreated and every subscriber use it.
        refreshLayout = new SwipeRefreshLayout(getBaseActivity());
        recyclerView = new RecyclerView(getBaseActivity());
        refreshLayout.addView(recyclerView);
        return refreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NpaLinearLayoutManager manager = new NpaLinearLayoutManager(getBaseActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        androidx.recyclerview.widget.DividerItemDecoration divider = new androidx.recyclerview.widget.DividerItemDecoration(getActivity(), RecyclerView.VERTICAL);
        divider.setDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.bg_live_item_divider));
        recyclerView.addItemDecoration(divider);
        adapter = new VideoListAdapter();
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(refreshListener);
        // The first page is requested through the bus created in onAttach, which runs before this
        // method, so the bus is already set.
        KoreaVideosApi.loadMoreKoreaVideos(eventBus);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (eventBus != null) {
            unregisterEventBus(eventBus);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingKoreanListVideos(ListResult<GetKoreaVideosListResult.Live> listResult) {
        refreshLayout.setRefreshing(false);
        videoList = listResult.items;
        hasError = false;
        // A successful result keeps a trailing loading row and keeps paging enabled; a result
        // without success stops paging and hides that row.
        hasMore = listResult.success;
        refreshList();
        // Called on every result before the listener is set again, so the listener is reset for
        // the next page load.
        loadMoreListener.resetLoading();
        recyclerView.setOnScrollListener(loadMoreListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        refreshLayout.setRefreshing(false);
        // Discards any rows already shown, so the list falls back to a single error row whose
        // click retries.
        this.videoList = null;
        hasError = true;
        hasMore = false;
        refreshList();
    }

    private class VideoListAdapter extends RecyclerView.Adapter<VideoViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // With no items the whole list is one status row. Error wins over loading; with
            // neither, a padding row keeps the count at 1.
            if (videoList == null || videoList.isEmpty()) {
                if (hasError) {
                    return TYPE_ERROR;
                } else if (hasMore) {
                    return TYPE_LOADING;
                } else {
                    return TYPE_PADDING;
                }
            }
            // With items, only the last position can be a status row. For example, 5 videos with
            // hasMore true give 6 rows, and position 5 is TYPE_LOADING.
            if (position == getItemCount() - 1) {
                if (hasError) {
                    return TYPE_ERROR;
                } else if (hasMore) {
                    return TYPE_LOADING;
                }
            }
            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            int hasErrorInt = hasError ? 1 : 0;
            int hasMoreInt = hasMore ? 1 : 0;
            // Items count as the list size, or as 1 padding row when the list is empty and neither
            // flag is set, plus one row for each true flag. An empty list with hasError true and
            // hasMore false gives 0 + 1 + 0 = 1.
            return (videoList != null && !videoList.isEmpty() ? videoList.size() :
                    ((!hasError && !hasMore) ? 1 : 0)) + hasErrorInt + hasMoreInt;
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type maps to one widget class, which picks the matching VideoViewHolder
            // constructor overload.
            switch (viewType) {
                case TYPE_PADDING: {
                    TextListItem padding = new TextListItem(getBaseActivity());
                    return new VideoViewHolder(padding);
                }
                case TYPE_LOADING: {
                    ItemListLoading loading = new ItemListLoading(getBaseActivity());
                    return new VideoViewHolder(loading);
                }
                case TYPE_ERROR: {
                    ItemListError error = new ItemListError(getBaseActivity());
                    return new VideoViewHolder(error);
                }
                case TYPE_ITEM: {
                    LiveListItem item = new LiveListItem(getBaseActivity());
                    return new VideoViewHolder(item);
                }
            }
            return null;
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            // Loading and padding rows need no binding; only item and error rows get data or a
            // click handler.
            switch (holder.getItemViewType()) {
                case TYPE_ITEM: {
                    // Item positions come before any trailing status row, so the position indexes
                    // videoList directly.
                    GetKoreaVideosListResult.Live live = videoList.get(position);
                    ImageLoader.display(live.imageUrl, holder.liveItemView.image, 0);
                    holder.liveItemView.title.setText(live.title);
                    holder.liveItemView.content.setText(live.description);
                    holder.liveItemView.setTag(live);
                    holder.liveItemView.setOnClickListener(itemClickListener);
                    break;
                }
                case TYPE_ERROR: {
                    holder.itemView.setOnClickListener(retryClickListener);
                    break;
                }
            }
        }
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set only by the LiveListItem constructor, so it is non-null only for TYPE_ITEM holders.
         */
        private LiveListItem liveItemView;

        public VideoViewHolder(LiveListItem itemView) {
            super(itemView);
            this.liveItemView = itemView;
        }

        public VideoViewHolder(TextListItem itemView) {
            super(itemView);
        }

        public VideoViewHolder(ItemListLoading itemView) {
            super(itemView);
        }

        public VideoViewHolder(ItemListError itemView) {
            super(itemView);
        }
    }
}
