package app.video.view;

import android.view.View;

import androidx.annotation.NonNull;

import app.media.player.Player;

/**
 * 试图层的实现接口
 */
public interface MediaView {

	/**
	 * 调用父容器控制视图层的布局显示，尺寸 等等
	 *
	 * @param w 宽度
	 * @param h 高度
	 */
	void setVideoSize(int w, int h);

	/**
	 * 判断视频是否在播放
	 *
	 * @return 是否在播放
	 */
	boolean isPlaying();

	/**
	 * 设置状态监听
	 *
	 * @param callback 相关回调
	 */
	void setCallback(@NonNull VideoViewCallback callback);

	/**
	 * 获取真正的视图对象
	 *
	 * @return 真正的视图对象
	 */
	View getView();

	/**
	 * 设置视频画面旋转角度
	 *
	 * @param rotation 旋转角度，有效的值有 0, 90, 180, 270.
	 */
	void setVideoRotation(int rotation);


	/**
	 * 视图层整体回调
	 */
	interface VideoViewCallback {
		/**
		 * SurfaceTexture创建完毕的回调
		 *
		 * @param holder MediaView Holder.
		 */
		void onSurfaceCreated(@NonNull VideoViewHost holder, int width, int height);

		/**
		 * SurfaceTexture内的宽高发生改变的回调
		 *
		 * @param holder MediaView Holder
		 * @param width  宽
		 * @param height 高
		 */
		void onSurfaceChanged(@NonNull VideoViewHost holder,
		                      int format,
		                      int width,
		                      int height);

		/**
		 * Surface销毁的回调，之后不能再使用它
		 *
		 * @param holder MediaView Holder
		 */
		void onSurfaceDestroyed(@NonNull VideoViewHost holder);

		/**
		 * Surface内的播放器的视频流宽高发生改变时的回调
		 *
		 * @param holder MediaView Holder
		 * @param width  宽度
		 * @param height 高度
		 * @param sarNum sar
		 */
		void onVideoSizeChanged(@NonNull VideoViewHost holder,
		                        int width,
		                        int height,
		                        int sarNum);
	}

	/**
	 * 被高层回调的宿主，需要实现的方法
	 */
	interface VideoViewHost {
		/**
		 * 获取整个视图对象，告诉播放器用这个
		 *
		 * @return 视图对象
		 */
		@NonNull
		MediaView getVideoView();

		/**
		 * 设置surface监听
		 *
		 * @param surfaceListener 播放器
		 */
		void setSurfaceListener(final Player surfaceListener);
	}
}
