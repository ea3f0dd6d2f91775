/*
 * Registers itself under key 1 when the class loads, and builds a fresh IjkMediaPlayer on each
 * call to getPlayerInstance. If the native code cannot be linked, it returns a SystemPlayer.
 * Otherwise it turns the PlayerPreferences decoder, pixel-format, frame-drop and loop-filter
 * choices into player options. It then adds fixed network options, including allowed_extensions
 * and a protocol whitelist that also names the ijk-specific protocols. Apart from registry key and
 * log level, these extra options are all that set it apart from IjkLivePlayer.
 */
package com.bravovio.player.vendors;

import app.media.player.SystemPlayer;
import app.media.player.Player;
import app.media.player.PlayerPreferences;
import app.media.player.PlayerProvider;
import app.media.player.PlayerRegistry;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkPlayer implements PlayerProvider {

    /**
     * These values match FFmpeg's AVDiscard levels, where a larger number skips more: -16 skips
     * nothing and 48 skips everything.
     */
    private static final int    IJK_AVDISCARD_NONE        = -16;
    private static final int    IJK_AVDISCARD_DEFAULT     =  0;
    private static final int    IJK_AVDISCARD_NONREF      =  8;
    private static final int    IJK_AVDISCARD_BIDIR       = 16;
    private static final int    IJK_AVDISCARD_NONKEY      = 32;
    private static final int    IJK_AVDISCARD_ALL         = 48;

    private static final String PLAYER_PIXEL_FORMAT_RGB888 = "fcc-rv24";
    private static final String PLAYER_PIXEL_FORMAT_OPENGL_ES2 = "fcc-_es2";

    static {
        // Runs only once the class is loaded, so key 1 stays empty in the registry until something
        // loads IjkPlayer.
        PlayerRegistry.registerPlayer(1, new IjkPlayer());
    }

    /**
     * Set once in the constructor; its getters run again on every getPlayerInstance call, so each
     * new player reflects their current answers.
     */
    private PlayerPreferences mPlayerPref;

    public IjkPlayer() {
        mPlayerPref = PlayerPreferences.getInstance();
    }

    @Override public Player getPlayerInstance() {
        IjkMediaPlayer mediaPlayer;
        // An UnsatisfiedLinkError means the native player cannot be used, so a SystemPlayer is
        // returned and every option below is skipped.
        try {
            mediaPlayer = new IjkMediaPlayer();
        } catch (UnsatisfiedLinkError e) {
            return new SystemPlayer();
        }

        // This static call is not scoped to the new instance; IjkLivePlayer makes the same call
        // with 2.
        IjkMediaPlayer.native_setLogLevel(8);

        // Only decoderSetting 2 enables hardware decoding for all videos; every other value sends
        // 0.
        int decoderSetting = mPlayerPref.getDecoderSetting();
        int definitionSetting = mPlayerPref.getDefinitionSetting();
        int otherSetting = mPlayerPref.getOtherIntSetting();
        boolean retry = mPlayerPref.isAutoRetryEnabled();
        boolean opensles = mPlayerPref.isGaplessEnabled();

        //设置硬件解码(mediacodec)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", (decoderSetting == 2 ? 1 : 0));
        //设置像素格式
        switch (otherSetting) {
            // An otherSetting outside 0 to 5 sends no overlay-format, so the library default
            // stays. Cases 0 and 2 share one code, and cases 4 and 5 send string formats.
            case 0: //RGB 32位
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", 0x32335652);
                break;
            case 1: //RGB 16位
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", 0x36315652);
                break;
            case 2: //RGB 32位
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", 0x32335652);
                break;
            case 3: //YV12(YYYY VU)
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", 0x32315659);
                break;
            case 4: //RGB
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", PLAYER_PIXEL_FORMAT_RGB888);
                break;
            case 5: //OpenGL ES2
                mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", PLAYER_PIXEL_FORMAT_OPENGL_ES2);
                break;
        }
        // With auto-retry on, definitionSetting is ignored. Math.max(0, 48) yields 48 for
        // skip_loop_filter, and Math.max(0, 8) yields 8 for skip_frame.
        if (retry) {
            //丢帧设置     1允许丢帧
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1L);
            //去环路滤波器，不进行环路滤波，提高解码速度,但图像效果会有所下降。
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", (long) Math.max(IJK_AVDISCARD_DEFAULT, IJK_AVDISCARD_ALL));
            //设置应用丢弃帧
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", (long) Math.max(IJK_AVDISCARD_DEFAULT, IJK_AVDISCARD_NONREF));
        } else {
            //丢帧设置  0不允许丢帧
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 0L);
            // Worked mapping from setting to level: 0 gives 0, 1 gives -16, 2 gives 8, 3 gives 16,
            // 4 gives 32 and 5 gives 48. Other values leave skip_loop_filter unset.
            switch (definitionSetting) {
                case 0:
                    //去环路滤波器
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", (long) Math.max(IJK_AVDISCARD_DEFAULT, IJK_AVDISCARD_DEFAULT));
                    break;
                case 1:
                    //去环路滤波器
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", (long) IJK_AVDISCARD_NONE);
                    break;
                case 2:
                    //去环路滤波器
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", (long) Math.max(IJK_AVDISCARD_DEFAULT, IJK_AVDISCARD_NONREF));
                    break;
                case 3:
                    //去环路滤波器
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", (long) Math.max(IJK_AVDISCARD_DEFAULT, IJK_AVDISCARD_BIDIR));
                    break;
                case 4:
                    //去环路滤波器
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", (long) Math.max(IJK_AVDISCARD_DEFAULT, IJK_AVDISCARD_NONKEY));
                    break;
                // The int 48 is widened to long here, so the same overload is used as in the cast
                // cases.
                case 5:
                    //去环路滤波器
                    mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", IJK_AVDISCARD_ALL);
                    break;
            }
        }
        // 使用opensles
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", opensles ? 1L : 0L);
        // 准备完成后不自动开始播放
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0L);
        //不检测HTTP range支持
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0L);
        //断网重连功能
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L);
        // Only this provider sets allowed_extensions, with the value ALL.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "allowed_extensions", "ALL");
        //关闭 safe 检查
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "safe", 0L);
        //协议白名单
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist",
          "rtmp,concat,ffconcat,file,subfile,http,https,tls,rtp," +
          "tcp,udp,pipe,data,crypto,ijkio,ijkhttphook,ijkinject,ijklivehook," +
          "ijklongurl,ijksegment,ijktcphook,ijkurlhook");

        // The whitelist lists the ijk-prefixed protocols on top of the ones IjkLivePlayer allows.
        // The player comes back configured but not started, because start-on-prepared is 0.
        return mediaPlayer;
    }
}
