package app.video.view;

import android.view.View;
import android.view.View.MeasureSpec;

/**
 * 视图层的宽高测量
 */
public final class VideoSizeMeasurer {
	private int videoWidth;
	private int videoHeight;
	private int sarNum;
	private int sarDen;
	private int rotation;

	private int scaleMode = 0;
	private int measuredWidth;
	private int measuredHeight;

	public VideoSizeMeasurer(View view) {
	}

	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		// For 90 or 270 degrees the specs are swapped so that measuring happens in the video's
		// unrotated frame.
		boolean isRotated = (rotation == 90 || rotation == 270);
		if (isRotated) {
			int tempSpec = widthMeasureSpec;
			widthMeasureSpec = heightMeasureSpec;
			heightMeasureSpec = tempSpec;
		}

		// These are the fallback sizes: the video size under UNSPECIFIED, otherwise the spec size.
		int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
		int height = View.getDefaultSize(videoHeight, heightMeasureSpec);

		// 强制充满
		if (scaleMode == 3) {
			// 直接使用传入的测量规格
			width = widthMeasureSpec;
			height = heightMeasureSpec;
		} else {
			// 根据视频尺寸调节预览尺寸
			if (videoWidth > 0 && videoHeight > 0) {

				int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
				widthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec);
				int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
				heightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec);

				if (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.AT_MOST) {
					// Worked example: a 1920x1080 video in a 1080x1920 AT_MOST spec gives a
					// display ratio of 1.78 against a spec ratio of 0.56, so in mode 0 the result
					// is 1080x607.
					float specAspectRatio = (float)widthMeasureSpec / (float)heightMeasureSpec;
					float displayAspectRatio;

					switch (scaleMode) {
						case 4: // 16:9
							displayAspectRatio = isRotated ? (9f / 16) : 16f / 9;
							break;
						case 5: // 4:3
							displayAspectRatio = isRotated ? (3f / 4) : 4f / 3;
							break;
						default:
							displayAspectRatio = (float)videoWidth / (float)videoHeight;
							if (sarNum > 0 && sarDen > 0) {
								// The sample aspect ratio is applied only when both parts are
								// positive; for example, 720x576 with 16:15 gives 1.25 * 16 / 15 =
								// 1.33.
								displayAspectRatio = displayAspectRatio * sarNum / sarDen;
							}
					}

					// True when the picture is relatively wider than the available box.
					boolean shouldBeWider = displayAspectRatio > specAspectRatio;

					switch (scaleMode) {
						case 0: // 适应父容器
						case 4:
						case 5:
							if (shouldBeWider) {
								// too wide, fix width
								width = widthMeasureSpec;
								height = (int)(width / displayAspectRatio);
							} else {
								// too high, fix height
								height = heightMeasureSpec;
								width = (int)(height * displayAspectRatio);
							}

							break;
						// Fill fixes the opposite side to the fit modes, so the result covers the
						// spec and overflows it on one axis.
						case 1: // 填充父容器
							if (shouldBeWider) {
								// not high enough, fix height
								height = heightMeasureSpec;
								width = (int)(height * displayAspectRatio);
							} else {
								// not wide enough, fix width
								width = widthMeasureSpec;
								height = (int)(width / displayAspectRatio);
							}

							break;
						// Mode 2 and any unknown mode land here; the result never exceeds the
						// video's own size.
						default: // 包裹内容
							if (shouldBeWider) {
								// too wide, fix width
								width = Math.min(videoWidth, widthMeasureSpec);
								height = (int)(width / displayAspectRatio);
							} else {
								// too high, fix height
								height = Math.min(videoHeight, heightMeasureSpec);
								width = (int)(height * displayAspectRatio);
							}
					}
				}
				// can't decide spec mode if any of them isn't in AT_MOST
				// mode. if it's wrapping content or matching parent, rely
				// on
				// view boundary to decide
				else if (widthSpecMode == MeasureSpec.EXACTLY
						&& heightSpecMode == MeasureSpec.EXACTLY) {
					// we have a perfect boundary, so let's do our best
					// to show the video
					if (videoWidth * heightMeasureSpec < widthMeasureSpec * videoHeight) {
						// too high, fix width
						width = videoWidth * heightMeasureSpec / videoHeight;
					} else if (videoWidth * heightMeasureSpec > widthMeasureSpec * videoHeight) {
						// too wide, fix height
						height = videoHeight * widthMeasureSpec / videoWidth;
					}
				} else if (widthSpecMode == MeasureSpec.EXACTLY) {
					// only the width size is fixed, try to adjust the
					// height
					height = videoHeight * widthMeasureSpec / videoWidth;

					if (heightSpecMode == MeasureSpec.AT_MOST && height > heightMeasureSpec) {
						// too high, clamp the height
						height = heightMeasureSpec;
					}
				} else if (heightSpecMode == MeasureSpec.EXACTLY) {
					// only the height size is fixed, try to adjust the width
					width = videoWidth * heightMeasureSpec / videoHeight;

					if (widthSpecMode == MeasureSpec.AT_MOST && width > widthMeasureSpec) {
						// too wide, clamp the width
						width = widthMeasureSpec;
					}
				} else {
					// neither the width nor the height can be modified,
					// adjust the view boundary to suit aspect ratio
					width = videoWidth;
					height = videoHeight;

					// The height clamp runs first, so the later width clamp wins when both limits
					// are exceeded.
					if (heightSpecMode == MeasureSpec.AT_MOST && height > heightMeasureSpec) {
						// too high, decrease the width
						width = heightMeasureSpec * videoWidth / videoHeight;
						height = heightMeasureSpec;
					}

					if (widthSpecMode == MeasureSpec.AT_MOST && width > widthMeasureSpec) {
						// too wide, decrease the height
						width = widthMeasureSpec;
						height = videoHeight * widthMeasureSpec / videoWidth;
					}
				}
			} else {
				// no size yet, just adopt the default sizes
			}
		}

		// With no video size yet, these keep the getDefaultSize fallbacks.
		measuredWidth = width;
		measuredHeight = height;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}

	public int getMeasuredWidth() {
		return measuredWidth;
	}

	/**
	 * 设置视图层得缩放模式，默认为 0
	 *
	 * @param scaleMode 缩放模式：0 适应父容器，1 填充父容器，2 包裹内容，
	 *                  3 强制充满，4 按16:9适应，5 按4:3适应
	 */
	public void setScaleMode(int scaleMode) {
		// Values outside 0 to 5 behave like 2 in the AT_MOST branch.
		this.scaleMode = scaleMode;
	}

	/**
	 * 设置视频的采样宽高比
	 *
	 * @param num 分子
	 * @param den 分母
	 */
	public void setSampleAspectRatio(int num, int den) {
		sarNum = num;
		sarDen = den;
	}
}
