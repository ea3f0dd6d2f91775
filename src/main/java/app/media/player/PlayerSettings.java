/*
 * Static accessors for fixed keys in the same named preference file that PlayerPreferences opens,
 * read and written through PrefsUtil; decoder and definition default to 0 and gapless to false.
 */
package app.media.player;

import com.bravovio.util.PrefsUtil;

/**
 * <p>Description : 播放器设置</p>
 */

public class PlayerSettings {

    public static int getDecoder() {
        return PrefsUtil.getInt("truecolor_player_preference", "player_decoder", 0);
    }

    public static int getDefinition() {
        return PrefsUtil.getInt("truecolor_player_preference", "player_definition", 0);
    }

    public static boolean isGapless() {
        return PrefsUtil.getBoolean("truecolor_player_preference", "player_gapless", false);
    }

    public static void setDefinition(int level) {
        PrefsUtil.putInt("truecolor_player_preference", "player_definition", level);
    }
}
