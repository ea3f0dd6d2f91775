/*
 * Draws a circular progress indicator: a full background ring, a progress arc whose sweep follows
 * the drawable level, and the number from setText centred inside. The centre is half the screen
 * width captured at construction and half the height given to setHeight, not the drawable's
 * bounds. setLevel goes through onLevelChange, which stores the level and triggers a redraw.
 */
package com.sysato.comic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.book.fiction.R;

public class LoadingDrawable extends Drawable {

    private int radius;
    private String text;
    private int width, height;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arcPath = new Path();
    /**
     * Uses the standard Drawable level range, where 10000 means a full circle.
     */
    private int level = 0;
    private final Rect arcBounds = new Rect();
    private final Rect textBounds = new Rect();

    public LoadingDrawable(Context context) {
        radius = (int) context.getResources().getDimension(R.dimen.loading_stroke_radius);
        bgPaint.setColor(context.getResources().getColor(R.color.loading_bg_color));
        bgPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.loading_stroke_width));
        bgPaint.setStyle(Paint.Style.STROKE);

        progressPaint.setColor(context.getResources().getColor(R.color.loading_color));
        progressPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.loading_stroke_width));
        progressPaint.setStyle(Paint.Style.STROKE);

        textPaint.setTextSize(context.getResources().getDimension(R.dimen.text_normal_size));
        textPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        textPaint.setTextAlign(Paint.Align.LEFT);

        // Screen width is read only here, so the ring stays centred on the width the screen had
        // when this was built.
        width = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Must be called before the first draw, since draw reads the text's length.
     */
    public void setText(int progress) {
        this.text = String.valueOf(progress);
        invalidateSelf();
    }

    /**
     * Does not invalidate, so a new height shows on the next redraw.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (level <= 10000) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            int len = (int) textPaint.measureText(text);
            Paint.FontMetrics m = textPaint.getFontMetrics();
            float diff = textBounds.bottom - m.bottom;
            // This turns the font metrics into a baseline shift. With text bottom 3, font bottom 4
            // and font top -30, diff is -1, (int)(-31) >> 1 is -16, and -16 + 30 gives 14, so y1
            // is y - 1 + 14, which puts the baseline 13 px below the centre.
            int offset = (int) ((((int) (diff + m.top)) >> 1) - m.top);

            int x = width / 2;
            int y = height >> 1;
            int y1 = y - (textBounds.bottom >> 1);
            y1 += offset;
            canvas.drawCircle(x, y, radius, bgPaint);
            // Text is left-aligned, so subtracting half its measured width centres it on x.
            canvas.drawText(text, x - len / 2, y1, textPaint);

            arcPath.reset();

            arcBounds.left = x - radius;
            arcBounds.top = y - radius;
            // radius << 1 is the diameter, giving a square around the centre.
            arcBounds.right = arcBounds.left + (radius << 1);
            arcBounds.bottom = arcBounds.top + (radius << 1);

            RectF rectf = new RectF(arcBounds);

            // level 0..10000 maps to a sweep of 0..360 degrees, starting at 12 o'clock
            arcPath.addArc(rectf, -90, level * 0.036f);
            canvas.drawPath(arcPath, progressPaint);
        } else {
            // Levels above 10000 draw nothing.
            arcPath.close();
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        this.level = level;
        invalidateSelf();
        // Returning true tells the framework the drawable's appearance changed.
        return true;
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
