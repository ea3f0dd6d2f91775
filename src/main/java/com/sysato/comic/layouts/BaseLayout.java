/*
 * Abstract ViewGroup base that runs a fixed four-step setup inside its constructor and offers
 * helpers for exact or unspecified measuring, placing a child into a Rect, setting backgrounds and
 * images, and recycling bitmaps. MainDockBar shows the pattern: it computes Rects in onMeasure and
 * then lays children into them in onLayout. Subclasses share the protected screenWidth and
 * viewHeight fields. resetLayout zeroes viewHeight down the whole nested BaseLayout subtree and
 * then requests a new layout pass.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.selection.AppUtils;

/**
 * Implements the basic layout process
 */
public abstract class BaseLayout extends ViewGroup {

    /**
     * Current context
     */
    protected Context context;

    /**
     * The width of current layout
     */
    protected int screenWidth;

    /**
     * The height of current layout
     */
    protected int viewHeight;

    public BaseLayout(Context context) {
        this(context, null);
    }

    /**
     * The hooks run during the super constructor, before the subclass's own field initializers, so
     * a subclass field given a value in its declaration overwrites whatever the hooks set in it.
     * Views are created first, then attributes, listeners and Rects, so initViews must not touch
     * Rects.
     */
    public BaseLayout(Context context, AttributeSet set) {
        super(context, set);

        this.context = context;

        initViews(context);
        initAttributes(context);
        initListeners(context);
        initRects(context);
    }

    public void layoutView(View view, Rect rect) {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Forces the child to exactly width by height pixels; for example, measureView(v, 1080, 1)
     * yields a 1080 by 1 child.
     */
    public void measureView(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Lets the child report its natural size with no parent limit; read the result afterwards from
     * getMeasuredWidth and getMeasuredHeight.
     */
    public void measureUnspecified(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    public abstract void initAttributes(Context context);
    public abstract void initViews(Context context);
    public abstract void initListeners(Context context);
    public abstract void initRects(Context context);

    /**
     * Only nested BaseLayout children are reset, recursively; other children keep their state.
     * requestLayout then schedules a new measure in which subclasses recompute the height.
     */
    public final void resetLayout() {
        viewHeight = 0;

        final int count = getChildCount();

        View view;

        for (int i = 0; i < count; i++) {
            view = getChildAt(i);
            if (view instanceof BaseLayout) {
                ((BaseLayout) view).resetLayout();
            }
        }

        requestLayout();
    }

    /**
     * The cast assumes a BitmapDrawable, so any other drawable type throws ClassCastException.
     * After recycling, the ImageView still holds the drawable, and drawing a recycled bitmap
     * throws.
     */
    protected void recycleImage(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (null == drawable) {
            return;
        }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * setBackground does not exist before API 16, so older devices use setBackgroundDrawable. The
     * drawable is returned so the caller can adjust it further.
     */
    public final Drawable setImageViewBackground(final int resourceId, final ImageView imageView) {
        Drawable drawable = getResources().getDrawable(resourceId);

        if (Build.VERSION.SDK_INT < 16) {
            imageView.setBackgroundDrawable(drawable);
        } else {
            imageView.setBackground(drawable);
        }

        return drawable;
    }

    /**
     * Decodes the resource at full size, with no sampling, on the calling thread.
     */
    public void loadImageBitmap(final int resourceId, ImageView imageView) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Same steps as setImageViewBackground, but for any View.
     */
    public final Drawable setViewBackground(final int resourceId, final View view) {
        Drawable drawable = getResources().getDrawable(resourceId);

        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }

        return drawable;
    }

    public Drawable getDefaultBackground(Context context) {
        return AppUtils.getSelectableItemBackground(context);
    }
}
