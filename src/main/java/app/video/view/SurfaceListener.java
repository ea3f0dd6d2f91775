package app.video.view;

import android.graphics.SurfaceTexture;

/**
 * 监听SurfaceTexture的创建
 */
public interface SurfaceListener {
	/**
	 * 当前正在播放视频画面的载体SurfaceTexture被创建时，回调方法
	 *
	 * @param surfaceTexture 本次创建的Surface
	 */
	void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture);
}
