/*
 * Registers itself under key 0 when the class is first loaded. Each request gets a new
 * SystemPlayer, with no options applied.
 */
package com.bravovio.player.vendors;

import app.media.player.SystemPlayer;
import app.media.player.Player;
import app.media.player.PlayerProvider;
import app.media.player.PlayerRegistry;

public class AndroidPlayer implements PlayerProvider {
    static {
        PlayerRegistry.registerPlayer(0, new AndroidPlayer());
    }

    @Override public Player getPlayerInstance() {
        return new SystemPlayer();
    }
}
