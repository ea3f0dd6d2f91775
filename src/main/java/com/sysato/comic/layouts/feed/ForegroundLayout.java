/*
 * Abstract ViewGroup that caches its children's sizes, re-measures them only when its layout has
 * been invalidated, and draws a foreground overlay through a ForegroundHelper. Subclasses supply
 * measureChildren, which computes sizes into their own fields, and layoutChildren, which turns
 * those sizes into positions. onMeasure calls measureChildren while layoutValid is false, and
 * onLayout calls layoutChildren. layoutValid turns false when the measured height changes or
 * requestFullLayout runs. Padding sizes read from resources are loaded once into static fields
 * that all instances share.
 */
package com.sysato.comic.layouts.feed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.book.fiction.R;

public abstract class ForegroundLayout extends ViewGroup {
    /**
     * Static fields filled by the first constructor that runs while paddingMedium is still 0;
     * every later instance reuses the same pixel sizes.
     */
    protected static int paddingMedium;

    protected static int paddingLarge;

    protected static int paddingXXLarge;

    protected static int paddingXXXLarge;

    /**
     * False means measureChildren must run on the next measure pass; it becomes true right after
     * measureChildren returns.
     */
    protected boolean layoutValid = false;
    private boolean forceLayout = false;

    protected Context context;
    /**
     * Sizes from the last measure spec, which subclasses read while computing child sizes.
     */
    public int measuredWidth = 0;
    public int measuredHeight = 0;

    /**
     * This initializer runs after the ViewGroup constructor, so framework callbacks made during
     * super(context) see the field as null. That is why the overrides below check it.
     */
    private final ForegroundHelper foregroundHelper = new ForegroundHelper(this);

    public ForegroundLayout(Context context) {
        super(context);
        // With null attributes, only the default style and the theme supply the foreground,
        // gravity and fill settings.
        initForeground(context, null, 0);
        this.context = context;

        if (paddingMedium == 0) {
            getResources().getDimensionPixelSize(R.dimen.padding_very_small);
            getResources().getDimensionPixelSize(R.dimen.padding_small);
            paddingMedium = getResources().getDimensionPixelSize(R.dimen.padding_middle);


            getResources().getDimensionPixelSize(R.dimen.padding_little_large);
            paddingLarge = getResources().getDimensionPixelSize(R.dimen.padding_large);
            getResources().getDimensionPixelSize(R.dimen.padding_x_large);
            paddingXXLarge = getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
            paddingXXXLarge = getResources().getDimensionPixelSize(R.dimen.padding_xxx_large);
        }

        // These hooks run inside this constructor, before any subclass constructor body or field
        // initializer. A subclass field assigned in initRects must therefore have no initializer,
        // or it would be reset afterwards.
        onInitContext(this.context);

        onFinishLayout();

        initRects();
    }

    private void initForeground(Context context, AttributeSet attrs, int defStyle) {
        foregroundHelper.loadAttributes(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing the foreground after super.draw puts it above the background and all children.
        super.draw(canvas);
        if (foregroundHelper != null) {
            foregroundHelper.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foregroundHelper != null) {
            foregroundHelper.refreshState();
        }
    }

    @Override
    public Drawable getForeground() {
        return foregroundHelper.getForeground();
    }

    @Override
    public int getForegroundGravity() {
        return foregroundHelper != null ? foregroundHelper.getGravity() : Gravity.FILL;
    }

    public abstract void initRects();

    public int getStatusBarHeight() {
        // Looks up the platform's status bar dimension by name; an identifier of 0 means it was
        // not found, and the method then returns 0.
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            return getResources().getDimensionPixelSize(statusBarHeightId);
        }
        return 0;
    }

    public void onInitContext(Context context) {
    }

    /**
     * Invalidates the cached sizes here and in every nested ForegroundLayout, then asks for a new
     * layout pass, so each of them runs measureChildren again.
     */
    public void requestFullLayout() {
        layoutValid = false;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child instanceof ForegroundLayout) {
                ((ForegroundLayout) child).requestFullLayout();
            }
        }
        this.requestLayout();
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foregroundHelper != null) {
            foregroundHelper.jumpToCurrentState();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        // Dimensions may differ after a configuration change, so the cached sizes are discarded
        // before the framework handles it.
        requestFullLayout();
        super.onConfigurationChanged(configuration);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The overlay bounds are recomputed only when the frame changed.
        if (foregroundHelper != null)
            foregroundHelper.markDirtyIf(changed);

        // Usually true, because onMeasure sets layoutValid before layout. Positions are skipped
        // only when the frame is unchanged and the sizes were invalidated with no measure pass in
        // between.
        if (changed || layoutValid) {
            layoutChildren(changed, l, t, r, b);
        }

        // the listener is notified once, on the first layout pass after it was set
        if (finishLayoutListener != null) {
            finishLayoutListener.onFinishLayout();
            finishLayoutListener = null;
        }
    }

    public abstract void layoutChildren(boolean changed, int l, int t, int r, int b);

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int _measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // A new height discards the cached child sizes; a width change alone does not. Example:
        // specs of 1080 by 1920 followed by 1080 by 1800 make measureChildren run again.
        if (_measuredHeight != measuredHeight) {
            layoutValid = false;
        }
        measuredHeight = _measuredHeight;

        if (!layoutValid || forceLayout) {
            measureChildren();
            layoutValid = true;
        }

        onAfterMeasure();
        // The default View measurement then records a size taken from the specs; subclasses may
        // replace it with setMeasuredDimension afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onAfterMeasure() {

    }

    public abstract void measureChildren();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foregroundHelper != null) {
            foregroundHelper.markDirty();
        }
    }

    @TargetApi(21)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (foregroundHelper != null) {
            foregroundHelper.setHotspot(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setForeground(Drawable drawable) {
        if (foregroundHelper != null) {
            foregroundHelper.setForeground(drawable);
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        if (foregroundHelper != null) {
            foregroundHelper.setGravity(gravity);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the foreground here lets its invalidations and animation callbacks reach this
        // view.
        return super.verifyDrawable(who) || (foregroundHelper != null && foregroundHelper.isCurrentDrawable(who));
    }

    public interface OnFinishLayoutListener {
        void onFinishLayout();
    }

    /**
     * Cleared in onLayout after one call, so a listener fires at most once per set.
     */
    private OnFinishLayoutListener finishLayoutListener;

    public void setOnFinishLayoutListener(OnFinishLayoutListener listener) {
        finishLayoutListener = listener;
    }

    /**
     * Hook called from the constructor, before subclass fields are initialized; it is empty by
     * default.
     */
    public void onFinishLayout() {

    }
}
