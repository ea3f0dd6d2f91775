package app.media.player;

import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * 播放器统一
 */

public interface Player {

    /**
     * 获取当前播放位置
     *
     * @return 当前位置
     */
    long getCurrentPosition();

    /**
     * 获取时长
     *
     * @return 总时长
     */
    long getDuration();

    /**
     * @return 视频高
     */
    int getVideoHeight();

    /**
     * @return 视频比率分母
     */
    int getVideoSarDen();

    /**
     * @return 视频比率分子
     */
    int getVideoSarNum();

    /**
     * @return 视频宽
     */
    int getVideoWidth();

    /**
     * @return 是否正在播放
     */
    boolean isPlaying();

    /**
     * 暂停
     *
     * @throws IllegalStateException 当暂停错误抛出异常
     */
    void pause() throws IllegalStateException;

    /**
     * 异步准备
     */
    void prepareAsync() throws IllegalStateException;


    /**
     * 释放资源并解绑事件
     */
    void release();

    /**
     * 恢复默认
     */
    void reset();

    /**
     * 跳转方法
     *
     * @param msec 时
     */
    void seekTo(long msec) throws IllegalStateException;

    /**
     * 设置音频类型
     *
     * @param streamType 类型
     */
    void setAudioStreamType(int streamType);

    /**
     * 设置数据源
     *
     * @param url 地址
     * @throws IllegalStateException 异常 当状态设置错误抛出异常
     * @throws SecurityException     异常 当权限不够时抛出异常
     * @throws IllegalArgumentException 异常 当参数错误时抛出异常
     * @throws IOException           异常 当输入输出异常时抛出异常
     */
    void setDataSource(String url, Map<String, String> headers, int startOffset) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    /**
     * 设置显示器变更时调用
     *
     * @param sh 显示器
     */
    void setDisplay(SurfaceHolder sh);

    /**
     * 设置缓冲更新接口
     *
     * @param listener 接口
     */
    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    /**
     * 设置播放完成接口
     *
     * @param listener 观察者
     */
    void setOnCompletionListener(OnCompletionListener listener);

    /**
     * Registers a source of text for control messages. SystemPlayer leaves this empty, so with
     * that player the handler is never called.
     */
    void setOnControlMessageListener(ControlMessageHandler listener);

    /**
     * 错误接口 当错误产生时触发
     *
     * @param listener 观察者
     */
    void setOnErrorListener(OnErrorListener listener);

    /**
     * 信息接口 当播放状态发送改变时触发
     *
     * @param listener 观察者
     */
    void setOnInfoListener(OnInfoListener listener);

    /**
     * 设置准备完成接口 当初次播放准备完成时用
     *
     * @param listener 观察者
     */
    void setOnPreparedListener(OnPreparedListener listener);

    /**
     * 设置定位完成接口
     *
     * @param listener 观察者
     */
    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    /**
     * 设置视频大小更改变化接口
     *
     * @see #setDisplay(SurfaceHolder)
     * @param listener 观察者
     */
    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    /**
     * 设置是否在播放期间保持屏幕点亮
     *
     * @param screenOn 如果为true,则保持屏幕亮屏
     */
    void setScreenOnWhilePlaying(boolean screenOn);

    /**
     * 开始方法
     * @throws IllegalStateException 当状态出错抛出异常
     */
    void start() throws IllegalStateException;

    /**
     * 停止
     * @throws IllegalStateException 当状态出错抛出异常
     */
    void stop() throws IllegalStateException;
    /**
     * 定位完成监听器
     */
    interface OnSeekCompleteListener {
        /**
         * 定位完成后调用
         *
         * @param player 播放器
         */
        void onSeekComplete(Player player);
    }

    /**
     * 准备完成监听器
     */
    interface OnPreparedListener {

        /**
         * 播放器准备完成后调用
         *
         * @param player 播放器
         */
        void onPrepared(Player player);
    }

    /**
     * 缓冲更新监听器
     */
    interface OnBufferingUpdateListener {
        /**
         * @param player  播放器
         * @param percent 缓冲进度
         */
        void onBufferingUpdate(Player player, int percent);
    }

    /**
     * 播放完成监听器
     */
    interface OnCompletionListener {
        /**
         * 播放完成时调用
         *
         * @param player 播放器
         */
        void onCompletion(Player player);
    }

    /**
     * 错误监听器
     */
    interface OnErrorListener {
        /**
         * 发生错误调用
         *
         * @param player 播放器
         * @param what  错误码
         * @param extra 链接错误码
         * @return <code>true</code> if the method handled the error,
         * <code>false</code> if it didn't.
         */
        boolean onError(Player player, int what, int extra);
    }

    /**
     * 信息监听器
     */
    interface OnInfoListener {
        /**
         * 信息改变后被调用
         *
         * @param player 播放器
         * @param what  状态码
         * @param extra 状态子码
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(Player player, int what, int extra);
    }

    /**
     * 字符显示监听器
     */
    interface OnTimedTextListener {
        /**
         * 显示字幕时调用
         */
        void onTimedText(Player player, TextOverlay text);
    }

    /**
     * 视频大小改变监听器
     */
    interface OnVideoSizeChangedListener {

        /**
         * 视频大小改变后被调用
         *
         * @param player 播放器
         * @param width  新视频宽
         * @param height 新视频高
         */
        void onVideoSizeChanged(Player player, int width, int height, int sarNum, int sarDen);
    }

    /**
     * Supplies text for a control message identified by an integer code. Unlike the other
     * listeners here, it gets no Player argument, so one handler can serve several players without
     * knowing which one asks.
     */
    interface ControlMessageHandler {
        /**
         * what is a code chosen by the player implementation. Its meaning, and what an unknown
         * code returns, are left to that implementation and the handler.
         */
        String getControlMessage(int what);
    }
}
