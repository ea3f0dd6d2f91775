/*
 * Lists forum videos in a three-column grid, showing each video's cover, title, average score and
 * episode count, and starts playback through MelsaNo when a card is tapped. The activityType read
 * from the fragment arguments selects the list: requestData and requestNextPage both pass it,
 * along with the ListFragment's EventBus, to ForumVideosApi. The adapter made in createAdapter
 * binds ForumVideos.Data into ForumVideoItem cards. The span lookup asks that adapter for view
 * types.
 */
package com.sysato.community.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.image.DefaultDisplayer;
import app.melsano.MelsaNo;
import d.g.b.forum.ForumVideosApi;
import app.uri.LoadingHandler;
import app.ui.ListAdapter;
import app.ui.ListFragment;
import app.api.VideoUris;
import com.book.fiction.R;
import com.sysato.community.layout.item.ForumVideoItem;
import com.sysato.community.models.ForumVideos;
import com.sysato.community.view.NpaGridLayoutManager;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;

public class ForumVideosFragment extends ListFragment<ForumVideos.Data> {
    /**
     * Stays 0 when the fragment has no arguments. Both page requests send it.
     */
    private int activityType;
    private View.OnClickListener onRetryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reloadData();
        }
    };
    /**
     * Types 0 to 3 span all three columns; other types, including the card type 4, take one column
     * each.
     */
    private GridLayoutManager.SpanSizeLookup spanLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int viewType = adapter.getItemViewType(position);
            return viewType == 0 || viewType == 1 || viewType == 2 || viewType == 3 ? 3 : 1;
        }
    };
    /**
     * Formats scores with one decimal place and at least one integer digit: 8 shows as "8.0" and
     * 0.46 as "0.5".
     */
    private DecimalFormat scoreFormat = new DecimalFormat("#0.0");
    /**
     * One handler is kept for the fragment's lifetime and passed to every dispatch from
     * onVideoClick.
     */
    private LoadingHandler playStats = new LoadingHandler();
    private View.OnClickListener onVideoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ForumVideos.Data data = (ForumVideos.Data) v.getTag();
            if (data == null) {
                return;
            }
            Bundle bundle = new Bundle();
            // This screen sends play type 0. GameLiveRoomsFragment sends 1 and LiveKoreaFragment
            // sends 2 under the same key.
            bundle.putInt("EXTRA_PLAY_TYPE", 0);
            // VideoUris turns the video id into a URI, which is dispatched together with the
            // bundle and the shared handler.
            MelsaNo.dispatch(getBaseActivity(), playStats, VideoUris.videoUri(data.id), bundle);
        }
    };

    @Override
    protected void requestNextPage(EventBus eventBus) {
        ForumVideosApi.loadMoreVideos(eventBus, activityType);
    }

    @Override
    protected void requestData(EventBus eventBus) {
        ForumVideosApi.refreshVideos(eventBus, activityType);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // activityType is set before super so that it is already in place when the base class
        // runs. Without arguments it keeps its current value.
        Bundle arguments = getArguments();
        if (arguments != null) {
            activityType = arguments.getInt("forum_videos_activity_type_key");
        }
        super.onActivityCreated(savedInstanceState);
        // Runs after super so that adapter and recyclerView exist; the column count 3 matches the
        // layout manager.
        adapter.addDecoration(3, recyclerView, true);
        recyclerView.setPadding(0, getBaseActivity().getResources().getDimensionPixelSize(R.dimen.padding_middle), 0, 0);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new NpaGridLayoutManager(getBaseActivity(), 3);
        layoutManager.setSpanSizeLookup(spanLookup);
        return layoutManager;
    }
    @Override
    protected ListAdapter createAdapter() {
        return new ForumVideosAdapter(getBaseActivity());
    }
    public class ForumVideosAdapter extends ListAdapter<ForumVideos.Data> {

        public ForumVideosAdapter(Context context) {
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
                    // Only type 4 gets a card holder; other types fall through to null.
                    return new ItemHolder(new ForumVideoItem(context));
            }
            return null;
        }

        @Override
        public void bindItem(ItemHolder holder, ForumVideos.Data data) {
            ForumVideoItem item = holder.getView(ForumVideoItem.class);
            ImageLoader.displayWithHandler(data.image, DefaultDisplayer.getInstance(), item.video, R.drawable.icon_post_default);
            item.title.setText(data.title);
            // The average score is formatted by scoreFormat before it is inserted into the score
            // string.
            item.score.setText(getContext().getString(R.string.community_video_score, scoreFormat.format(data.avgScore)));
            // A followed video nests the episode string inside the update string. Any other video
            // shows the plain episode count string.
            if (data.isFollowing) {
                item.episodes.setText(getContext().getString(R.string.community_video_episode_update, getContext().getString(R.string.community_video_episode, data.episodesCount)));
            } else {
                item.episodes.setText(getContext().getString(R.string.community_episodes_count, data.episodesCount));
            }
            // The tag and listener are reset on every bind because cards are recycled across
            // videos.
            item.setTag(data);
            item.setOnClickListener(onVideoClick);
        }
    }
}
