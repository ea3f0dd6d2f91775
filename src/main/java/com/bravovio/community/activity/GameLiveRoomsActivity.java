/*
 * Shows a GameLiveRoomsFragment for one game, taking the game either as a parcelable
 * ChannelsList.Data or as plain extras.
 */
package com.bravovio.community.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bravovio.community.base.BaseActivity;
import com.bravovio.community.fragment.GameLiveRoomsFragment;
import com.bravovio.community.models.ChannelsList;

/**
 * 直播房间
 */

public class GameLiveRoomsActivity extends BaseActivity {
    private ChannelsList.Data game;
    private String gameTitle;

    @Override
    protected void readExtras(Bundle bundle) {
        super.readExtras(bundle);
        game = bundle.getParcelable("game_live_rooms_activity_key");
        gameTitle = bundle.getString("game_live_rooms_activity_game_title_key");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a parcelable game, a fresh bundle carries its id and name to the fragment.
        // Otherwise the launch extras are passed on as they are and the title comes from the
        // string extra, so the caller must supply the fragment's keys itself.
        if (game != null) {
            setTitleText(game.name);
            Bundle bundle = new Bundle();
            bundle.putInt("game_live_rooms_activity_game_id_key", game.id);
            bundle.putString("game_live_rooms_activity_game_title_key", game.name);
            addFragment(new GameLiveRoomsFragment(), bundle);
        } else {
            setTitleText(gameTitle);
            addFragment(new GameLiveRoomsFragment(), intentExtras);
        }
    }
}
