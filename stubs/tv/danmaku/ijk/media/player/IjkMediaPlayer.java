package tv.danmaku.ijk.media.player;

import app.media.player.SystemPlayer;

/**
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media:ijkplayer-java, not served by the
 * registry): plays through the platform MediaPlayer like SystemPlayer, and takes the ffmpeg
 * options the vendor classes set without applying them.
 */
public class IjkMediaPlayer extends SystemPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static void native_setLogLevel(int level) {
    }

    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }
}
