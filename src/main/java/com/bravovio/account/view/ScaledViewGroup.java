/*
 * Serves as the base for views that size and place their children from the screen's pixel size
 * instead of from the measure specs. The constructor reads the screen size and shared spacing,
 * then calls onContextReady, onCreated and initRects. On each measure pass onMeasure runs the
 * subclass's computeSizes unless cached sizes are still valid; on layout onLayout runs
 * layoutChildren, after which subclasses measure and lay out their children themselves. Foreground
 * drawing is delegated to a ForegroundHelper, and an optional listener is told once when a layout
 * finishes.
 */
package com.bravovio.account.view;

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

import com.bravovio.account.AccountDimens;

/**
 * 基于单个或者多个目标尺寸设置Layout Size
 *
 */
abstract class ScaledViewGroup extends ViewGroup {
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * measuredWidth is set from the width spec on every measure pass, and measuredHeight from the
     * height spec when sizes are recomputed. computeSizes may overwrite both, and measuredHeight
     * doubles as the key the cache compares the next spec height against.
     */
    public int measuredWidth = 0;
    public int measuredHeight = 0;
    protected boolean sizesComputed = false;
    private boolean forceMeasure = false;
    private final ForegroundHelper foregroundHelper;

    /**
     * These are static, so all instances share one set. refreshSpacing loads them only while
     * spacingLarge is still 0, so they keep the values read by the first instance and are not
     * reloaded on configuration changes.
     */
    protected static int spacingMedium;
    protected static int spacingLarge;
    protected static int spacingSmall;
    protected static int spacingTiny;
    protected static int spacingXLarge;

    private OnFinishLayoutListener finishLayoutListener;

    protected Context context;

    public ScaledViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The overridable hooks below run before any subclass field initializers, so a subclass
        // field set in onCreated or initRects must not also have an initializer, which would
        // overwrite it. Children inflated in the subclass constructor do not exist yet at this
        // point.
        foregroundHelper = new ForegroundHelper(this);
        initForeground(context, attrs, 0);
        this.context = context;

        refreshScreenSize(context);
        onContextReady(this.context);
        onCreated();
        initRects();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Only the screen size is re-read here; the static spacing keeps its old values.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        invalidateLayout();
        super.onConfigurationChanged(newConfig);
    }

    public abstract void initRects();
    public abstract void layoutChildren(boolean changed, int l, int t, int r, int b);
    public abstract void computeSizes();

    /**
     * Called from the constructor, before initRects().
     */
    public void onCreated() {

    }

    protected void onAfterMeasure() {

    }

    public int getStatusBarHeight() {
        int statusHeight = 0;
        //获取status_bar_height资源的ID
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusHeight;
    }

    public void onContextReady(Context context) {
    }

    private void initForeground(Context context, AttributeSet attrs, int defStyle) {
        foregroundHelper.init(context, attrs, defStyle);
    }

    protected static void measureToZero(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    protected void layoutView(View view, Rect rect) {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Draw any foreground content for this view
     *
     * @param canvas The canvas to draw the content into
     */
    @Override
    public void draw(Canvas canvas) {
        // The foreground is drawn after super.draw, so it lies over the background and every
        // child.
        super.draw(canvas);
        if (foregroundHelper != null) {
            foregroundHelper.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foregroundHelper != null) {
            foregroundHelper.refreshDrawableState();
        }
    }

    /**
     * Clears the cache down through nested ScaledViewGroup children only, so the next measure pass
     * recomputes sizes at every such level.
     */
    public void invalidateLayout() {
        sizesComputed = false;
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View view = getChildAt(index);
            if (view instanceof ScaledViewGroup) {
                ((ScaledViewGroup) view).invalidateLayout();
            }
        }
        requestLayout();
    }

    protected void measureExactly(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private void refreshScreenSize(Context context) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels; //屏幕高
        int width = dm.widthPixels; //屏幕的宽
        screenHeight = height;
        screenWidth = width;
        getResources().getDimensionPixelSize(AccountDimens.abc_action_bar_default_height_material);
        getStatusBarHeight();
        refreshSpacing(context);
    }

    private void refreshSpacing(Context context) {
        if (spacingLarge == 0) {
            getResources().getDimensionPixelSize(AccountDimens.one_dp_upper);
            spacingMedium = getResources().getDimensionPixelSize(AccountDimens.spacing_medium);
            spacingLarge = getResources().getDimensionPixelSize(AccountDimens.spacing_large);
            getResources().getDimensionPixelSize(AccountDimens.spacing_normal);
            spacingSmall = getResources().getDimensionPixelSize(AccountDimens.spacing_small);
            spacingTiny = getResources().getDimensionPixelSize(AccountDimens.layout_activity_horizontal_margin);
            spacingXLarge = getResources().getDimensionPixelSize(AccountDimens.spacing_x_large);
            getResources().getDimensionPixelSize(AccountDimens.spacing_xx_large);
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foregroundHelper != null) {
            foregroundHelper.jumpToCurrentState();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only a true changed flags the foreground bounds for recalculation.
        if (foregroundHelper != null) {
            foregroundHelper.invalidateBounds(changed);
        }

        // Every measure pass sets sizesComputed, so this is skipped only when sizes were
        // invalidated and layout runs at unchanged bounds without a new measure.
        if (changed || sizesComputed) {
            layoutChildren(changed, l, t, r, b);
        }

        // The listener is cleared after firing, so it runs once, on the first layout after it is
        // set.
        if (finishLayoutListener != null) {
            finishLayoutListener.onFinishLayout();
            finishLayoutListener = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // a changed height forces the sizes to be computed again
        sizesComputed = sizesComputed && specHeight == measuredHeight;
        // The first pass always computes because sizesComputed starts false; later passes at the
        // same height reuse the cached sizes.
        if (!sizesComputed || forceMeasure) {
            // If computeSizes then sets another height, the next pass compares the spec against
            // that value: a spec of 600 with a subclass height of 422 fails the check, so sizes
            // are recomputed on each pass.
            measuredHeight = specHeight;
            computeSizes();
            sizesComputed = true;
        }
        onAfterMeasure();
        // The inherited View measure records a size from the specs and does not measure children;
        // subclasses measure them afterwards and replace this size with setMeasuredDimension.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foregroundHelper != null) {
            foregroundHelper.markSizeChanged();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (foregroundHelper != null) {
            foregroundHelper.updateHotspot(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public Drawable getForeground() {
        return foregroundHelper.getForeground();
    }

    @Override
    public void setForeground(final Drawable drawable) {
        // foregroundHelper is assigned only after super(...) returns, so any of these overrides
        // called from the View constructor would see it as null; the checks cover that window.
        if (foregroundHelper != null) {
            foregroundHelper.setDrawable(drawable);
        }
    }

    /**
     * Describes how the foreground is positioned.
     *
     * @return A Gravity value. The default value is
     *         {@link Gravity#FILL}.
     *
     * @see Gravity
     * @see #setForegroundGravity(int)
     */
    @Override
    public int getForegroundGravity () {
        return foregroundHelper != null ? foregroundHelper.getGravity() : Gravity.FILL;
    }

    /**
     * Describes how the foreground is positioned.
     *
     * @param foregroundGravity See {@link android.view.Gravity}
     *
     * @see #getForegroundGravity()
     */
    @Override
    public void setForegroundGravity(int foregroundGravity) {
        if (foregroundHelper != null) {
            foregroundHelper.setGravity(foregroundGravity);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Counting the foreground as this view's drawable lets its invalidations and scheduled
        // animation frames reach the view.
        return super.verifyDrawable(who) || (foregroundHelper != null && foregroundHelper.isCurrentDrawable(who));
    }

    /**
     * Replaces any listener that has not fired yet.
     */
    public void setOnFinishLayoutListener(OnFinishLayoutListener listener) {
        finishLayoutListener = listener;
    }

    public interface OnFinishLayoutListener {
        void onFinishLayout();
    }
}
