/*
 * Crops bitmaps into anti-aliased circles for ImageLoader's processor step. getInstance must run
 * with a Context before process, because it sets the shared size cap that process reads; process
 * then draws a circle and paints the source through it with SRC_IN.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class CircleTransform implements ImageLoader.BitmapProcessor {

	protected CircleTransform() {
	}

	/**
	 * Sets size only while it is 0: the shorter screen side divided by 7.5, so a 1080x1920 screen
	 * gives 144 pixels.
	 */
	public static CircleTransform getInstance(Context context) {

		if (instance == null) {
			instance = new CircleTransform();
		}
		if (size == 0) {
			if (context.getResources().getDisplayMetrics().widthPixels > context
					.getResources().getDisplayMetrics().heightPixels) {
				size = context.getResources().getDisplayMetrics().heightPixels;
			} else {
				size = context.getResources().getDisplayMetrics().widthPixels;
			}
			size = (int) (size / 7.5f);
		}
		return instance;
	}

	@Override
	public Bitmap process(Bitmap source) {
		if (source == null) {
			return null;
		}
		// Only the width caps the diameter; the whole source, whatever its height, is scaled into
		// the square.
		int diameter = size;
		if (source.getWidth() <= diameter){
			diameter = source.getWidth();
		}

		Bitmap bmp = Bitmap.createBitmap(diameter, diameter,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rectSrc = new Rect(0, 0, source.getWidth(),
				source.getHeight());
		final Rect rect = new Rect(0, 0, diameter, diameter);

		final RectF rectF = new RectF(rect);
		final float round = diameter / 2.0f;

		paint.setAntiAlias(true);

		c.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		c.drawRoundRect(rectF, round, round, paint);

		// Only the mask's alpha matters here: SRC_IN keeps source pixels inside the circle and
		// leaves the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(source, rectSrc, rect, paint);
		// The source is recycled, so callers must not use it afterwards.
		source.recycle();
		return bmp;
	}

	private static int size = 0;
	private static CircleTransform instance;

}
