/*
 * Image span that centres its drawable vertically within the line and adjusts the line metrics to
 * fit it.
 */
package com.bravovio.emojikeyboard.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class EmoticonImageSpan extends ImageSpan {

    public EmoticonImageSpan(final Drawable d) {
        super(d);
    }

    @Override
    public void draw(final Canvas cv, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, final Paint paint) {
        final Drawable drawable = getDrawable();
        // Centres the drawable's height in the line box using integer division. With top 0, bottom
        // 60 and a 40px-tall drawable, transY is 10.
        float transY = top + (bottom - top - drawable.getBounds().bottom) / 2;
        cv.save();
        cv.translate(x, transY);
        drawable.draw(cv);
        cv.restore();
    }

    @Override
    public int getSize(final Paint p, final CharSequence cs, final int start, final int end, final FontMetricsInt fm) {
        final Drawable d = getDrawable();
        final Rect rect = d.getBounds();
        if (fm != null) {
            final FontMetricsInt fmPaint = p.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            // Splits the drawable height around the baseline and shifts it up by a quarter of the
            // font height. A 40px drawable with a 20px font gives ascent -25 and descent 15.
            fm.ascent = -(drHeight / 2) - fontHeight / 4;
            fm.top = fm.ascent;
            fm.bottom = (drHeight / 2) - fontHeight / 4;
            fm.descent = fm.bottom;
        }
        // The advance width is the bounds' right edge. The span watcher sets bounds starting at x
        // 0, so this equals the drawable's width.
        return rect.right;
    }
}
