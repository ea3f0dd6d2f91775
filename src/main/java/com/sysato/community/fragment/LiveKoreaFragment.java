/*
 * Builds a two-column feed of Korean videos with its own RecyclerView inside a SwipeRefreshLayout,
 * showing a loading, error or empty row until data arrives. A private EventBus is created on
 * attach and registered through the base fragment. KoreaVideosApi.scheduleLiveTask posts either a
 * List<KoreaVideoItem> or a RequestError to that bus, and the two @Subscribe methods receive it on
 * the main thread. Those methods, the swipe refresh and the retry row all set items, isError and
 * isLoading and then call refreshList. The adapter, span lookup and item decoration read these
 * shared fields to decide row count, type, width and spacing.
 */
package com.sysato.community.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.image.ImageLoader;
import app.image.DefaultDisplayer;
import app.melsano.MelsaNo;
import d.g.b.forum.KoreaVideosApi;
import d.g.b.forum.KoreaVideosApi.KoreaVideoItem;
import app.api.VideoUris;
import com.book.fiction.R;
import com.sysato.community.activity.LiveKoreaListActivity;
import com.sysato.community.layout.item.LiveFeatureItem;
import com.sysato.community.layout.item.LiveTitleItem;
import com.sysato.community.view.NpaGridLayoutManager;
import com.sysato.kankan.item.ItemListError;
import com.sysato.kankan.item.ItemListLoading;
import com.sysato.kankan.item.TextListItem;
import com.bravovio.web.RequestError;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveKoreaFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private LiveAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private EventBus eventBus;
    /**
     * Null before the first result, after a swipe refresh starts and after an error. Otherwise it
     * holds the posted list, indexed directly by adapter position.
     */
    private List<KoreaVideoItem> items;

    private boolean isError = false;
    /**
     * Starts true so that the first layout shows the loading row until the first result or error
     * arrives.
     */
    private boolean isLoading = true;

    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Clearing items as well as the flags makes getItemCount fall back to the single
            // loading row while the new request runs.
            isError = false;
            isLoading = true;
            items = null;
            refreshList();
            KoreaVideosApi.scheduleLiveTask(eventBus);
        }
    };
    /**
     * Set from R.dimen.padding_large in onActivityCreated; it is 0 before then.
     */
    private int itemSpacing;
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // The placeholder row gets no offsets.
            if (items == null || items.isEmpty()) {
                return;
            }
            KoreaVideoItem item = items.get(position);
            // Only trailer and live cards get offsets; header rows keep none.
            if (item.itemType != KoreaVideoItem.TYPE_BANNER_VIDEO_LIVE
                    && item.itemType != KoreaVideoItem.TYPE_NORMAL_VIDEO) {
                return;
            }
            // spanSize 3 and 5 decide which side gets the wider margin, using integer division.
            // With itemSpacing 16, spanSize 3 gives left 24 and right 6, and spanSize 5 gives left
            // 6 and right 24. Any other value leaves left and right at 0.
            switch (item.spanSize) {
                case 3:
                    outRect.left = itemSpacing * 3 / 2;
                    outRect.right = itemSpacing * 3 / 8;
                    break;
                case 5:
                    outRect.left = itemSpacing * 3 / 8;
                    outRect.right = itemSpacing * 3 / 2;
                    break;
            }
            // Every card gets one itemSpacing below it, whatever its spanSize.
            outRect.bottom = itemSpacing;
        }
    };

    private GridLayoutManager.SpanSizeLookup spanLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // The single placeholder row spans both columns.
            if (items == null || items.isEmpty()) {
                return 2;
            }
            KoreaVideoItem item = items.get(position);
            // Headers span both columns; every other item takes one, so cards sit two per row.
            switch (item.itemType) {
                case KoreaVideoItem.TYPE_LIVE_HEADER:
                case KoreaVideoItem.TYPE_NORMAL_HEADER: {
                    return 2;
                }
            }
            return 1;
        }
    };
    /**
     * Loads the small icon of a LiveFeatureItem. onBindViewHolder passes the whole card as the
     * target, so this handler can toggle the icon and re-measure the card.
     */
    private ImageLoader.DisplayHandler imageCallback = new ImageLoader.DisplayHandler() {

        @Override
        public void showPlaceholder(Object object, int resId) {
            LiveFeatureItem video = (LiveFeatureItem) object;
            // The icon stays hidden while loading, so a recycled card does not show an old icon.
            video.icon.setVisibility(View.GONE);
        }

        @Override
        public void showBitmap(Object object, Bitmap bitmap) {
            LiveFeatureItem video = (LiveFeatureItem) object;
            // A missing or recycled bitmap hides the icon instead of drawing it.
            if (bitmap == null || bitmap.isRecycled()) {
                video.icon.setVisibility(View.GONE);
            } else {
                video.icon.setVisibility(View.VISIBLE);
                video.icon.setImageBitmap(bitmap);
                // The card is asked to re-measure once the icon has content.
                video.invalidateMeasure();
            }
        }
    };
    private View.OnClickListener onLiveClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the full list screen. This listener is set only on header rows of view type 4.
            Intent intent = new Intent();
            intent.setClass(getBaseActivity(), LiveKoreaListActivity.class);
            getBaseActivity().startActivity(intent);
        }
    };
    private View.OnClickListener onItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            KoreaVideoItem item = (KoreaVideoItem) v.getTag();
            if (item == null) {
                return;
            }
            switch (item.itemType) {
                // Trailer cards only show a prompt and do not start playback.
                case KoreaVideoItem.TYPE_BANNER_VIDEO_LIVE: {
                    showToast(R.string.community_living_trailer_prompt);
                    break;
                }
                case KoreaVideoItem.TYPE_NORMAL_VIDEO: {
                    Bundle bundle = new Bundle();
                    // Sends play type 2 with the title; the play URI is built from item.live.id.
                    bundle.putInt("EXTRA_PLAY_TYPE", 2);
                    bundle.putString("video_title", item.live.title);
                    MelsaNo.open(getBaseActivity(), VideoUris.playVideoUri(item.live.id), bundle);
                    break;
                }
            }
        }
    };

    /**
     * Unlike onRefreshListener, this does not clear items. items is already null here because
     * onRequestError is the only path that sets isError and shows this row.
     */
    private View.OnClickListener onRetryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isError = false;
            isLoading = true;
            refreshList();
            KoreaVideosApi.scheduleLiveTask(eventBus);
        }
    };

    private void refreshList() {
        // Emptying the pool drops pooled holders, so rows are rebuilt after the state or data
        // changes rather than reused.
        recyclerView.getRecycledViewPool().clear();
        // Needs recyclerView and adapter, which exist only after onCreateView and
        // onActivityCreated.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void bindViews() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        itemSpacing = getBaseActivity().getResources().getDimensionPixelSize(R.dimen.padding_large);
        // Two columns; spanLookup and the left and right offsets in itemDecoration are built
        // around this count.
        GridLayoutManager layoutManager = new NpaGridLayoutManager(getBaseActivity(), 2);
        layoutManager.setSpanSizeLookup(spanLookup);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new LiveAdapter();
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(onRefreshListener);
        // The first request starts here. Its result comes back through onGettingKoreanVideos or
        // onRequestError.
        KoreaVideosApi.scheduleLiveTask(eventBus);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingKoreanVideos(List<KoreaVideoItem> items) {
        // Stops the swipe spinner, whether or not the load began with a swipe.
        refreshLayout.setRefreshing(false);
        // An empty list shows the empty row, because getItemCount and getItemViewType treat it
        // like null.
        this.items = items;
        isError = false;
        isLoading = false;
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        refreshLayout.setRefreshing(false);
        // Old data is dropped so that the single error row replaces it.
        items = null;
        isError = true;
        isLoading = false;
        refreshList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The bus is created only once and reused if the fragment attaches again.
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        registerEventBus(eventBus);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (eventBus != null) {
            // Unregistering on every detach pairs with the registration made on every attach.
            unregisterEventBus(eventBus);
        }
    }

    @Override
    protected void releaseResources() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are built in code: the RecyclerView is the only child of the refresh layout,
        // which becomes the fragment's root view.
        refreshLayout = new SwipeRefreshLayout(getBaseActivity());
        recyclerView = new RecyclerView(getBaseActivity());
        refreshLayout.addView(recyclerView);
        return refreshLayout;
    }

    private class LiveAdapter extends RecyclerView.Adapter<LiveViewHolder> {

        @Override
        public LiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    return new LiveViewHolder(new ItemListLoading(getBaseActivity()));

                case 2:
                    return new LiveViewHolder(new ItemListError(getBaseActivity()));

                case 0:
                    return new LiveViewHolder(new TextListItem(getBaseActivity()));

                case 3:
                    return new LiveViewHolder(new LiveTitleItem(getBaseActivity()));

                case 4:
                    return new LiveViewHolder(new LiveTitleItem(getBaseActivity()));

                case 5:
                    return new LiveViewHolder(new LiveFeatureItem(getBaseActivity()));

                case 6:
                    return new LiveViewHolder(new LiveFeatureItem(getBaseActivity()));
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // Without data, show the error, loading or empty row
            if (items == null || items.size() == 0) {
                // An error takes precedence over loading; with neither flag set, the empty row of
                // type 0 is shown.
                if (isError) {
                    return 2;
                } else if (isLoading) {
                    return 1;
                } else {
                    return 0;
                }
            }
            // Headers map to LiveTitleItem rows, trailer and live entries to LiveFeatureItem rows
            KoreaVideoItem item = items.get(position);
            switch (item.itemType) {
                case KoreaVideoItem.TYPE_LIVE_HEADER:
                    return 3;
                case KoreaVideoItem.TYPE_BANNER_VIDEO_LIVE:
                    return 5;
                case KoreaVideoItem.TYPE_NORMAL_HEADER:
                    return 4;
                case KoreaVideoItem.TYPE_NORMAL_VIDEO:
                    return 6;
            }
            // Unknown item types fall back to type 0, the TextListItem row.
            return 0;
        }

        @Override
        public int getItemCount() {
            // While loading or in error the list has exactly one row, even if items is not null.
            if (isError) {
                return 1;
            }
            if (isLoading) {
                return 1;
            }
            // A missing or empty list still yields one row, the empty row.
            return items == null || items.size() == 0 ? 1 : items.size();
        }

        @Override
        public void onBindViewHolder(LiveViewHolder holder, int position) {
            // Types 0 and 1 need no binding.
            int type = holder.getItemViewType();
            switch (type) {
                case 2:

                    holder.itemView.setOnClickListener(onRetryClick);
                    break;

                case 4:
                    holder.liveItemView.icon.setImageResource(R.drawable.ic_live);
                    holder.liveItemView.title.setText(R.string.community_living_title);

                    // At the top of the list, the divider and block above the header are hidden.
                    holder.liveItemView.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                    holder.liveItemView.block.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                    holder.liveItemView.more.setVisibility(View.VISIBLE);
                    holder.liveItemView.setOnClickListener(onLiveClick);
                    break;

                case 3:
                    holder.liveItemView.icon.setImageResource(R.drawable.ic_trailer);
                    holder.liveItemView.title.setText(R.string.community_living_trailer);

                    holder.liveItemView.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                    holder.liveItemView.block.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                    holder.liveItemView.more.setVisibility(View.GONE);
                    // Type 3 headers have no more action: the more view is hidden and its listener
                    // is cleared.
                    holder.liveItemView.more.setOnClickListener(null);
                    break;

                case 5:
                    // items is not null here, because types 5 and 6 are returned only for real
                    // items.
                    KoreaVideoItem item = items.get(position);
                    ImageLoader.displayWithHandler(item.advance.imageUrl, DefaultDisplayer.getInstance(),
                            holder.videoItemView.image, R.drawable.icon_post_default);

                    // Without an icon URL the icon is hidden and no load starts. Otherwise
                    // imageCallback receives the whole card so that it can show or hide the icon.
                    if (TextUtils.isEmpty(item.advance.iconUrl)) {
                        holder.videoItemView.icon.setVisibility(View.GONE);
                    } else {
                        holder.videoItemView.icon.setVisibility(View.VISIBLE);
                        // The placeholder resource is 0; imageCallback ignores it and hides the
                        // icon while loading.
                        ImageLoader.displayWithHandler(item.advance.iconUrl, imageCallback, holder.videoItemView, 0);
                    }
                    holder.videoItemView.title.setText(item.advance.title);
                    holder.videoItemView.content.setText(item.advance.content);
                    // Trailer cards show a date and live cards hide it. Both types use the same
                    // card class, so each bind sets the visibility explicitly.
                    holder.videoItemView.date.setVisibility(View.VISIBLE);
                    holder.videoItemView.date.setText(item.advance.date);

                    // The tag lets onItemClick tell trailer cards from live cards.
                    holder.videoItemView.setTag(item);
                    holder.videoItemView.setOnClickListener(onItemClick);
                    holder.videoItemView.invalidateMeasure();
                    break;

                case 6:
                    KoreaVideoItem videoItem = items.get(position);

                    ImageLoader.displayWithHandler(videoItem.live.imageUrl, DefaultDisplayer.getInstance(),
                            holder.videoItemView.image, R.drawable.icon_post_default);
                    if (TextUtils.isEmpty(videoItem.live.iconUrl)) {
                        holder.videoItemView.icon.setVisibility(View.GONE);
                    } else {
                        holder.videoItemView.icon.setVisibility(View.VISIBLE);
                        ImageLoader.displayWithHandler(videoItem.live.iconUrl, imageCallback, holder.videoItemView, 0);
                    }
                    holder.videoItemView.title.setText(videoItem.live.title);
                    holder.videoItemView.content.setText(videoItem.live.content);
                    holder.videoItemView.date.setVisibility(View.GONE);

                    holder.videoItemView.setTag(videoItem);
                    holder.videoItemView.setOnClickListener(onItemClick);
                    holder.videoItemView.invalidateMeasure();
                    break;
            }
        }
    }

    /**
     * Holds whichever view it was built with. liveItemView is set only for LiveTitleItem and
     * videoItemView only for LiveFeatureItem, so each is null for other rows. onBindViewHolder
     * reads them only for types 3 to 6.
     */
    private class LiveViewHolder extends RecyclerView.ViewHolder {

        private LiveFeatureItem videoItemView;
        private LiveTitleItem liveItemView;

        public LiveViewHolder(ItemListLoading loading) {
            super(loading);
        }

        public LiveViewHolder(TextListItem textView) {
            super(textView);
        }

        public LiveViewHolder(ItemListError error) {
            super(error);
        }

        public LiveViewHolder(LiveTitleItem liveItem) {
            super(liveItem);
            liveItemView = liveItem;
        }

        public LiveViewHolder(LiveFeatureItem videoItem) {
            super(videoItem);
            videoItemView = videoItem;
        }
    }
}
