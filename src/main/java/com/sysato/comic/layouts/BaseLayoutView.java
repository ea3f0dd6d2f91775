package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Base of the views that measure their children themselves and place them at cached rects. The
 * hooks run in the constructor in this order: dimensions, views, screen size, rects.
 */
public abstract class BaseLayoutView extends ViewGroup {

    protected Context context;

    /**
     * Size the subclass reports from onMeasure; 0 means not measured yet.
     */
    protected int measuredWidth;
    protected int measuredHeight;

    public BaseLayoutView(Context context) {
        this(context, null);
    }

    public BaseLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        loadDimens(context);
        initViews(context);
        initScreenSize(context);
        initRects(context);
    }

    public abstract void loadDimens(Context context);

    public abstract void initViews(Context context);

    public abstract void initScreenSize(Context context);

    public abstract void initRects(Context context);

    protected void layoutChildView(View child, Rect rect) {
        child.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Measures the child at exactly width by height pixels.
     */
    protected void measureChildView(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Drops the cached height of this view and of the nested BaseLayoutViews, so the next pass
     * measures again.
     */
    public void resetLayout() {
        measuredHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BaseLayoutView) {
                ((BaseLayoutView) child).resetLayout();
            } else if (child instanceof BaseLayout) {
                ((BaseLayout) child).resetLayout();
            }
        }
        requestLayout();
    }

    /**
     * Releases the bitmap an image view shows, if it shows one.
     */
    protected void refreshImage(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            imageView.setImageDrawable(null);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
