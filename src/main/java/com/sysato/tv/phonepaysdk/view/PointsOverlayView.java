/*
 * Draws a yellow filled circle of radius 10 px at each point given to setPoints, on top of the
 * view's normal drawing; each setPoints call triggers a redraw.
 */
package com.sysato.tv.phonepaysdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class PointsOverlayView extends View {
    /**
     * Null means nothing is drawn; the array reference is stored as given, so later edits to it
     * show on the next draw, and its elements must be non-null.
     */
    PointF[] points;
    private Paint paint;

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setPoints(PointF[] points) {
        this.points = points;
        this.invalidate(); // 在设置完坐标之后，触发重绘
    }

    @Override
    public void draw(Canvas canvas) {
        // Circles are painted after super.draw so they sit above the view's own content.
        super.draw(canvas);
        if (points != null) {
            for (PointF point : points) {
                float x = point.x;
                float y = point.y;

                // 绘制点
                canvas.drawCircle(x, y, 10, paint);
            }
        }
    }
}
