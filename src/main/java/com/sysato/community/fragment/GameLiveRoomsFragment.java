/*
 * Shows the live rooms of one game in a two-column grid and opens the player for a room when it is
 * tapped. The game id comes from the fragment arguments. It is passed with the ListFragment's
 * EventBus to ChannelApi for the first page and for later pages. After setup, the id and the game
 * title are also sent through ZhanqiListApi. Each RoomsList.Data.Rooms is bound into a
 * GameRoomItem, whose status text comes from a string array loaded in onActivityCreated.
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
import d.g.b.forum.ChannelApi;
import d.g.b.forum.ZhanqiListApi;
import app.ui.ListAdapter;
import app.ui.ListFragment;
import app.api.VideoUris;
import com.book.fiction.R;
import com.sysato.community.layout.item.GameRoomItem;
import com.sysato.community.models.RoomsList;
import com.sysato.community.view.NpaGridLayoutManager;

import org.greenrobot.eventbus.EventBus;

public class GameLiveRoomsFragment extends ListFragment<RoomsList.Data.Rooms> {
    private int gameId;
    /**
     * Filled in onActivityCreated from R.array.game_live_status. bindItem indexes it by room
     * status plus one.
     */
    private String[] statusNames;
    /**
     * With a span count of 2, types 0 to 3 take the full row. Other types, including the room type
     * 4, take one column.
     */
    private GridLayoutManager.SpanSizeLookup spanLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int viewType = adapter.getItemViewType(position);
            return viewType == 0 || viewType == 1 || viewType == 2 || viewType == 3 ? 2 : 1;
        }
    };
    private View.OnClickListener onRoomClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RoomsList.Data.Rooms room = (RoomsList.Data.Rooms) v.getTag();
            if (room == null) {
                return;
            }
            // Sends play type 1 with the game id and room details. The play URI is built from
            // roomId, while videoId goes into the bundle under room_id.
            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_PLAY_TYPE", 1);
            bundle.putInt("channel_id", gameId);
            bundle.putString("room_id", room.videoId);
            bundle.putInt("live_room_id", room.roomId);
            bundle.putString("video_title", room.roomTitle);
            bundle.putInt("user_id", room.userId);
            bundle.putString("nick_name", room.nickname);
            MelsaNo.open(getBaseActivity(), VideoUris.playVideoUri(room.roomId), bundle);
        }
    };
    private View.OnClickListener onRetryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reloadData();
        }
    };

    public GameLiveRoomsFragment() {
        getClass().getCanonicalName();
    }

    @Override
    protected void requestNextPage(EventBus eventBus) {
        ChannelApi.loadMoreGameRooms(eventBus, gameId);
    }

    @Override
    protected void requestData(EventBus eventBus) {
        ChannelApi.loadGameRooms(eventBus, gameId);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // gameId is set before super so that it is in place when the base class runs. Without
        // arguments it stays 0.
        Bundle arguments = getArguments();
        if (arguments != null) {
            gameId = arguments.getInt("game_live_rooms_activity_game_id_key");
        }
        super.onActivityCreated(savedInstanceState);
        // Sent only when arguments exist; the title is null if its key is missing.
        if (arguments != null) {
            String gameTitle = arguments.getString("game_live_rooms_activity_game_title_key");
            ZhanqiListApi.sendZhanqiList(getBaseActivity(), gameId, gameTitle);
        }
        // bindItem reads this array, so it must be loaded before any room row is bound.
        statusNames = getBaseActivity().getResources().getStringArray(R.array.game_live_status);
        // Column count 2 matches the span count of the layout manager and the full-row width in
        // spanLookup.
        adapter.addDecoration(2, recyclerView, true);
        recyclerView.setPadding(0, getBaseActivity().getResources().getDimensionPixelSize(R.dimen.padding_middle), 0, 0);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new NpaGridLayoutManager(getBaseActivity(), 2);
        layoutManager.setSpanSizeLookup(spanLookup);
        return layoutManager;
    }

    @Override
    protected ListAdapter createAdapter() {
        return new RoomsAdapter(getBaseActivity());
    }

    @Override
    protected void releaseResources() {
    }

    public class RoomsAdapter extends ListAdapter<RoomsList.Data.Rooms> {

        public RoomsAdapter(Context context) {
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
                    // Only type 4 gets a room holder; other types fall through to null.
                    return new ItemHolder(new GameRoomItem(context));
            }
            return null;
        }

        @Override
        public void bindItem(ItemHolder holder, RoomsList.Data.Rooms data) {
            GameRoomItem item = holder.getView(GameRoomItem.class);
            ImageLoader.displayWithHandler(data.spic, DefaultDisplayer.getInstance(), item.video, R.drawable.icon_post_default);
            item.title.setText(data.roomTitle);
            // Status is shifted by one: status -1 reads entry 0 and status 0 reads entry 1. The
            // array therefore needs an entry at status + 1 for every status received.
            item.status.setText(statusNames[data.status + 1]);
            item.content.setText(data.nickname);
            // The tag is read back by onRoomClick. It is reset on each bind because rows are
            // recycled.
            item.setTag(data);
            item.setOnClickListener(onRoomClick);
        }
    }
}
