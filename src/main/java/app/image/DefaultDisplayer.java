/*
 * Shows bitmaps and placeholder resources in ImageView targets through one shared instance; null
 * bitmaps, placeholder ids not above 0, null targets and targets that are not an ImageView are
 * ignored.
 */
package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class DefaultDisplayer implements ImageLoader.DisplayHandler {

	protected DefaultDisplayer() {
	}

	public static DefaultDisplayer getInstance() {
		if (instance == null) {
			instance = new DefaultDisplayer();
		}
		return instance;
	}

	@Override
	public void showBitmap(Object target, Bitmap bitmap) {
		if (bitmap != null && target != null) {
			if (target instanceof ImageView) {
				ImageView image = (ImageView) target;
				image.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public void showPlaceholder(Object target, int placeholder) {
		if (placeholder > 0 && target != null) {
			if (target instanceof ImageView) {
				ImageView image = (ImageView) target;
				image.setImageResource(placeholder);
			}
		}
	}

	private static DefaultDisplayer instance;
}
