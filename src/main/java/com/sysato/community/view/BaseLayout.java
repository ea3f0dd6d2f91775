/*
 * Base for custom layouts whose subclasses measure children in measureContent and place them in
 * layoutContent. onMeasure caches the content measurement in layoutValid and redoes it only when
 * the offered height changes or invalidateMeasure clears the flag. Both constructors read the
 * screen size and shared dimension values, then call setupContext, setupLayout and setupViews in
 * that order. These hooks run inside the base constructor, before subclass field initializers are
 * applied. Foreground drawing, drawable state, touch hotspots and size changes are forwarded to a
 * ForegroundHelper.
 */
package com.sysato.community.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.book.fiction.R;

public abstract class BaseLayout extends ViewGroup{

    /**
     * Field initializers run after super(...) returns, so the helper exists before initForeground
     * is called in either constructor.
     */
    private final ForegroundHelper foregroundHelper = new ForegroundHelper(this);

    public BaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initForeground(context, attrs, 0);

        this.context = context;

        // This constructor stores the raw metrics for the current orientation, unlike the
        // one-argument constructor, which normalizes to portrait.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //计算屏幕高度
        screenHeight = dm.heightPixels;
        //计算屏幕宽度
        screenWidth = dm.widthPixels;

        actionBarHeight = getResources().getDimensionPixelSize(R.dimen.app_action_bar_height);
        getStatusBarHeight();
        // The padding fields are static and shared by every instance. paddingMiddle still being 0
        // marks them as unloaded, so normally only the first construction reads the resources.
        if (paddingMiddle == 0) {
            paddingVerySmall = getResources().getDimensionPixelSize(R.dimen.padding_very_small);
            paddingSmall = getResources().getDimensionPixelSize(R.dimen.padding_small);
            paddingMiddle = getResources().getDimensionPixelSize(R.dimen.padding_middle);
            paddingLittleLarge = getResources().getDimensionPixelSize(R.dimen.padding_little_large);
            paddingLarge = getResources().getDimensionPixelSize(R.dimen.padding_large);
            paddingXLarge = getResources().getDimensionPixelSize(R.dimen.padding_x_large);
            paddingXXLarge = getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
            paddingXXXLarge = getResources().getDimensionPixelSize(R.dimen.padding_xxx_large);
        }

        // The hooks run during the base constructor, so a subclass field such as "View title =
        // null" is assigned after setupViews and would overwrite what setupViews set.
        setupContext(this.context);
        setupLayout();
        setupViews();
    }

    private void initForeground(Context context, AttributeSet attrs, int defStyle) {
        foregroundHelper.init(context, attrs, defStyle);
    }

    public void setupContext(Context context) {

    }

    public void setupLayout() {

    }

    public abstract void setupViews();

    /**
     * Passing UNSPECIFIED on both axes lets the child report its own desired size, which is then
     * read from getMeasuredWidth/getMeasuredHeight.
     */
    protected static void measureUnspecified(View child) {
        child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * The bounds are in this layout's local coordinates, as child.layout expects.
     */
    protected void layoutChild(View child, Rect bounds) {
        child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * This is called from onLayout only when the bounds changed or the last measure pass left
     * layoutValid true.
     */
    public abstract void layoutContent(boolean changed, int l, int t, int r, int b);

    /**
     * This is called from onMeasure when the cached measurement is invalid. This layout's own
     * measured size is set afterwards by super.onMeasure from the spec sizes.
     */
    public abstract void measureContent();

    @Override
    public void draw(Canvas canvas) {
        // The foreground is drawn after super.draw, so it sits above the background, the content
        // and the children.
        super.draw(canvas);

        if (foregroundHelper != null) {
            foregroundHelper.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (foregroundHelper != null) {
            foregroundHelper.updateDrawableState();
        }
    }

    protected void measureExactly(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public BaseLayout(Context context) {
        super(context);
        initForeground(context, null, 0);

        this.context = context;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // This constructor uses the shorter side for width and the longer side for height. A
        // 1080x2340 display gives 1080 for width and 2340 for height.
        screenWidth = Math.min(dm.heightPixels, dm.widthPixels);
        screenHeight = Math.max(dm.heightPixels, dm.widthPixels);

        actionBarHeight = getResources().getDimensionPixelSize(R.dimen.app_action_bar_height);
        getStatusBarHeight();

        if (paddingMiddle == 0) {
            paddingVerySmall = getResources().getDimensionPixelSize(R.dimen.padding_very_small);
            paddingSmall = getResources().getDimensionPixelSize(R.dimen.padding_small);
            paddingMiddle = getResources().getDimensionPixelSize(R.dimen.padding_middle);
            paddingLittleLarge = getResources().getDimensionPixelSize(R.dimen.padding_little_large);
            paddingLarge = getResources().getDimensionPixelSize(R.dimen.padding_large);
            paddingXLarge = getResources().getDimensionPixelSize(R.dimen.padding_x_large);
            paddingXXLarge = getResources().getDimensionPixelSize(R.dimen.padding_xx_large);
            paddingXXXLarge = getResources().getDimensionPixelSize(R.dimen.padding_xxx_large);
        }

        setupContext(this.context);
        setupLayout();
        setupViews();
    }

    /**
     * The cast is unchecked, so a mismatched target type fails with ClassCastException at the
     * caller's assignment.
     */
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    @Override
    public Drawable getForeground() {
        return foregroundHelper.getDrawable();
    }

    @Override
    public int getForegroundGravity() {
        return foregroundHelper != null ? foregroundHelper.getGravity() : Gravity.FILL;
    }

    /**
     * The platform dimension is looked up by name, and an identifier of 0 means it was not found,
     * giving a result of 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foregroundHelper != null) {
            foregroundHelper.jumpToCurrentState();
        }
    }

    /**
     * The flag is cleared down through nested BaseLayout children only, so each of them re-runs
     * measureContent on the next pass. Other kinds of children are not visited.
     */
    public void invalidateMeasure() {
        layoutValid = false;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof BaseLayout) {
                ((BaseLayout) child).invalidateMeasure();
            }
        }

        requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The raw metrics are stored here without min/max, so after a rotation the width and
        // height follow the current orientation even for instances built with the one-argument
        // constructor.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        // This is invalidated before super so the layout pass that follows re-measures the content
        // for the new configuration.
        invalidateMeasure();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (foregroundHelper != null) {
            foregroundHelper.markBoundsDirty(changed);
        }

        // If invalidateMeasure ran but no measure pass has followed, repositioning is skipped
        // until onMeasure sets layoutValid again.
        if (changed || layoutValid) {
            layoutContent(changed, l, t, r, b);
        }

        // The listener fires once and is then dropped, so it must be registered again to hear
        // about later layouts.
        if (finishLayoutListener != null) {
            finishLayoutListener.onFinishLayout();
            finishLayoutListener = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are read and the modes are ignored. A height change forces
        // re-measurement, but a width change alone does not: 1080x1920 followed by 720x1920 keeps
        // the cached measurement.
        int height = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        measuredWidth = android.view.View.MeasureSpec.getSize(widthMeasureSpec);

        if (height != measuredHeight) {
            layoutValid = false;
        }
        measuredHeight = height;

        if (!layoutValid || forceLayout) {
            measureContent();
            layoutValid = true;
        }

        // onPostMeasure runs on every pass, even when measureContent was skipped.
        onPostMeasure();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onPostMeasure() {

    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foregroundHelper != null) {
            foregroundHelper.onSizeChanged();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (foregroundHelper != null) {
            // The hotspot is set before super handles the press, so a ripple starts at the touch
            // point.
            foregroundHelper.updateHotspot(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setForeground(Drawable d) {
        if (foregroundHelper != null) {
            foregroundHelper.setDrawable(d);
        }
    }

    @Override
    public void setForegroundGravity(int g) {
        if (foregroundHelper != null) {
            foregroundHelper.setGravity(g);
        }
    }

    public void setOnFinishLayoutListener(OnFinishLayoutListener listener) {
        this.finishLayoutListener = listener;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the foreground here lets its invalidation and scheduled animation callbacks
        // reach this view.
        return super.verifyDrawable(who) || (foregroundHelper != null && foregroundHelper
                .isOwnDrawable(who));
    }

    public interface OnFinishLayoutListener {
        void onFinishLayout();
    }

    protected static int paddingVerySmall;
    protected static int paddingSmall;
    protected static int paddingMiddle;
    protected static int paddingLarge;
    protected static int paddingLittleLarge;
    protected static int paddingXLarge;
    protected static int paddingXXLarge;
    protected static int paddingXXXLarge;
    /**
     * This is static and overwritten by each construction with the same resource value.
     */
    public static int actionBarHeight;
    private OnFinishLayoutListener finishLayoutListener;
    /**
     * When true, the children were measured for the current measuredHeight and measureContent can
     * be skipped.
     */
    protected boolean layoutValid = false;
    private boolean forceLayout = false;
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * These hold the spec sizes offered to the most recent onMeasure, not necessarily the final
     * measured size.
     */
    public int measuredWidth = 0;
    public int measuredHeight = 0;
    protected Context context;

}
