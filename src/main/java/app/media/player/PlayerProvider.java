package app.media.player;

/**
 * <p>Description : 播放器提供者</p>
 */

public interface PlayerProvider {
    /**
     * 获取播放器
     * @return 播放器
     */
    Player getPlayerInstance();
}
