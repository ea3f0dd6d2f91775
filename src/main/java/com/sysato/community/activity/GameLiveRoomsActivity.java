/*
 * Shows the live rooms for one game. Arguments for the fragment are built from a parcelled game
 * when one is present; otherwise the launch extras are passed through unchanged.
 */
package com.sysato.community.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.ui.SingleFragmentActivity;
import com.sysato.community.fragment.GameLiveRoomsFragment;
import com.sysato.community.models.ChannelsList;

public class GameLiveRoomsActivity extends SingleFragmentActivity {
    private ChannelsList.Data game;
    private String gameTitle;

    @Override
    protected void onExtrasLoaded(Bundle extras) {
        super.onExtrasLoaded(extras);
        game = extras.getParcelable("game_live_rooms_activity_key");
        gameTitle = extras.getString("game_live_rooms_activity_game_title_key");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a game object, its id and name are copied into fresh arguments. Without one, the
        // fragment must find its keys, such as the game title key read in onExtrasLoaded, in the
        // original extras.
        if (game != null) {
            showTitle(game.name);
            Bundle arguments = new Bundle();
            arguments.putInt("game_live_rooms_activity_game_id_key", game.gameId);
            arguments.putString("game_live_rooms_activity_game_title_key", game.name);
            showFragmentWithArgs(new GameLiveRoomsFragment(), arguments);
        } else {
            showTitle(gameTitle);
            showFragmentWithArgs(new GameLiveRoomsFragment(), extras);
        }
    }
}
