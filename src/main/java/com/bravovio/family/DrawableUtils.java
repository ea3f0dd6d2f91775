/*
 * Builds a two-state drawable from one drawable resource, where the pressed state is a copy of the
 * bitmap redrawn at a fixed alpha.
 */
package com.bravovio.family;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

class DrawableUtils {
	/**
	 * Returns null for a null drawable and for anything that is not a BitmapDrawable; otherwise it
	 * returns a new drawable and leaves the source bitmap untouched.
	 */
	private static Drawable withAlpha(Resources res, Drawable drawable, int alpha) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// Clamp alpha to the range Paint accepts, so 300 becomes 255 and -5 becomes 0.
			if (alpha < 0) {
				alpha = 0;
			}
			if (alpha > 255) {
				alpha = 255;
			}
			Paint paint = new Paint();
			paint.setAlpha(alpha);

			Bitmap srcBmp = ((BitmapDrawable) drawable).getBitmap();
			// A fresh ARGB_8888 bitmap of the same size, so drawing through the alpha paint gives
			// a see-through copy instead of changing the shared source.
			Bitmap newBmp = Bitmap.createBitmap(srcBmp.getWidth(),
					srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBmp);
			canvas.drawBitmap(srcBmp, 0, 0, paint);

			return new BitmapDrawable(res, newBmp);
		}
		return null;
	}
	
	// Pressed state draws the same bitmap with the given alpha
	public static StateListDrawable createPressedDrawable(Context context, int drawableId, int pressedAlpha) {
		Resources res = context.getResources();
		StateListDrawable listDrawable = new StateListDrawable();
		Drawable normal = res.getDrawable(drawableId);
		Drawable pressed = withAlpha(res, normal, pressedAlpha);
		// The pressed entry must be added before the empty state set, because a StateListDrawable
		// uses the first entry that matches and an empty set matches every state.
		listDrawable.addState(new int[] { android.R.attr.state_pressed },
				pressed);
		listDrawable.addState(new int[] {}, normal);
		return listDrawable;
	}
}
