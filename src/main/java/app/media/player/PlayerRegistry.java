/*
 * Maps integer ids to PlayerProvider factories, so callers can create a Player by id without
 * naming a concrete player class.
 */
package app.media.player;

import android.util.SparseArray;

import androidx.annotation.NonNull;

/**
 * <p>Description : 播放器注册</p>
 */

public class PlayerRegistry {

    private static final String[] PLAYER_CLASSES = {
            "com.bravovio.player.vendors.AndroidPlayer",
            "com.bravovio.player.vendors.IjkPlayer",
    };

    private static SparseArray<PlayerProvider> providers = new SparseArray<>();

    static {
        // Class.forName initializes each listed class and runs its static initializer, which is
        // where such a class can call registerPlayer; a name absent from the build is skipped.
        for (String playerClass : PLAYER_CLASSES) {
            try {
                Class.forName(playerClass);
            } catch (ClassNotFoundException ignore) {
                // ignore class not found
            }
        }
    }

    /**
     * 创建播放器
     *
     * @param id id
     * @return 播放器实例
     */
    public static Player createPlayer(int id) {
        // Returns null for an id with no provider.
        PlayerProvider provider = providers.get(id);
        if (provider != null) {
            return provider.getPlayerInstance();
        }
        return null;
    }

    /**
     * 注册播放器
     *
     * @param id       id
     * @param provider 回调接口
     */
    public static void registerPlayer(int id, @NonNull PlayerProvider provider) {
        // The first provider registered for an id stays; later registrations under the same id are
        // ignored.
        if (providers.get(id) == null) {
            providers.append(id, provider);
        }
    }
}
