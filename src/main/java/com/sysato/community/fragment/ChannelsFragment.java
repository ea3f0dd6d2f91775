/*
 * Shows channels as a three-column grid of cards and opens a channel's live room list when a card
 * is tapped. The ListFragment base drives loading: requestData and requestNextPage pass its
 * EventBus to ChannelApi for the first page and for later pages. The adapter made in createAdapter
 * binds each ChannelsList.Data into a ForumVideoItem card. The span lookup reads view types from
 * that same adapter, so status rows and cards share one GridLayoutManager.
 */
package com.sysato.community.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.image.DefaultDisplayer;
import d.g.b.forum.ChannelApi;
import app.ui.ListAdapter;
import app.ui.ListFragment;
import d.g.b.util.ActivityNavigator;
import com.book.fiction.R;
import com.sysato.community.layout.item.ForumVideoItem;
import com.sysato.community.models.ChannelsList;
import com.sysato.community.view.NpaGridLayoutManager;

import org.greenrobot.eventbus.EventBus;

public class ChannelsFragment extends ListFragment<ChannelsList.Data> {
    /**
     * View types 0 to 3 take all three columns, so each fills a row alone. Any other type, such as
     * the card type 4, takes one column, which gives three cards per row.
     */
    private GridLayoutManager.SpanSizeLookup spanLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int viewType = adapter.getItemViewType(position);
            return viewType == 0 || viewType == 1 || viewType == 2 || viewType == 3 ? 3 : 1;
        }
    };
    private View.OnClickListener onChannelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // bindItem sets each card's tag to its Data; a view without a tag is ignored.
            ChannelsList.Data data = (ChannelsList.Data) v.getTag();
            if (data == null) {
                return;
            }
            // The whole Data object goes to the next screen under this key, not just an id.
            ActivityNavigator.openGameLiveRoomsParcel(getBaseActivity(), "game_live_rooms_activity_key", data);
        }
    };
    private View.OnClickListener onRetryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reloadData();
        }
    };

    @Override
    protected void requestNextPage(EventBus eventBus) {
        ChannelApi.loadMoreChannels(eventBus);
    }

    @Override
    protected void requestData(EventBus eventBus) {
        ChannelApi.refreshChannels(eventBus);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super so that adapter and recyclerView already exist; the column count 3
        // matches the span count of the layout manager.
        adapter.addDecoration(3, recyclerView, true);
        recyclerView.setPadding(0, getBaseActivity().getResources().getDimensionPixelSize(R.dimen.padding_middle), 0, 0);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The span count 3 must match the width that spanLookup gives full rows and the column
        // count passed to addDecoration.
        GridLayoutManager layoutManager = new NpaGridLayoutManager(getBaseActivity(), 3);
        layoutManager.setSpanSizeLookup(spanLookup);
        return layoutManager;
    }

    @Override
    protected ListAdapter createAdapter() {
        return new ChannelsAdapter(getBaseActivity());
    }
    public class ChannelsAdapter extends ListAdapter<ChannelsList.Data> {

        public ChannelsAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindCommon(ItemHolder holder) {
            int type = holder.getItemViewType();
            switch (type) {
                // Row type 3 reloads the list when tapped
                case 3:
                    holder.itemView.setOnClickListener(onRetryClick);
                    break;
            }
        }

        @Override
        public ItemHolder createItemHolder(int viewType) {
            switch (viewType) {
                case 4:
                    // Only type 4 gets a card holder here; every other type falls through to null.
                    return new ItemHolder(new ForumVideoItem(context));
            }
            return null;
        }

        @Override
        public void bindItem(ItemHolder holder, ChannelsList.Data data) {
            ForumVideoItem item = holder.getView(ForumVideoItem.class);
            ImageLoader.displayWithHandler(data.imageUrl, DefaultDisplayer.getInstance(), item.video, R.drawable.icon_post_default);
            item.title.setText(data.name);
            // ForumVideoItem is shared with the forum video list, so its score and episode fields
            // are hidden for channels.
            item.score.setVisibility(View.GONE);
            item.episodes.setVisibility(View.GONE);
            // The tag and listener are set on every bind because a recycled card can show a
            // different channel.
            item.setTag(data);
            item.setOnClickListener(onChannelClick);
        }
    }
}
