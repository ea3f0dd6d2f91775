/*
 * Draws a foreground drawable over a host View and keeps it in step with the host. The host
 * forwards draw, state changes, touch events and size changes here. setDrawable, setGravity,
 * markSizeChanged and invalidateBounds(true) only set boundsChanged; draw then recomputes the
 * drawable's bounds from the host size, padding choice and gravity, and clears the flag. Swapping
 * drawables moves the drawable callback from the old one to the new one, so only the current
 * foreground can invalidate the host.
 */
package com.bravovio.account.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

public class ForegroundHelper {
    private final View view;

    private Drawable foreground;
    private final Rect contentRect = new Rect();
    private final Rect resolvedRect = new Rect();
    private int gravity = Gravity.FILL;
    /**
     * When true the foreground covers the whole view; when false it is confined to the area inside
     * the padding.
     */
    protected boolean useFullBounds = true;
    boolean boundsChanged = false;

    public ForegroundHelper(View view) {
        this.view = view;
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

    }

    /**
     * Passing false never clears a pending recalculation; it leaves the flag as it was.
     */
    public void invalidateBounds(boolean changed) {
        if (changed) {
            boundsChanged = true;
        }
    }

    public void draw(Canvas canvas) {
        final Drawable foreground = this.foreground;
        if (foreground != null) {
            final Rect selfBounds = contentRect;
            final Rect overlayBounds = resolvedRect;

            final int w = view.getRight() - view.getLeft();
            final int h = view.getBottom() - view.getTop();

            if (boundsChanged) {
                boundsChanged = false;

                if (useFullBounds) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(view.getPaddingLeft(), view.getPaddingTop(), w - view.getPaddingRight(), h - view.getPaddingBottom());
                }

                // Fits the intrinsic size into selfBounds by gravity: with CENTER, a 40 by 40
                // drawable in a 100 by 60 view gets bounds 30, 10, 70, 50, while FILL stretches it
                // over all of selfBounds.
                Gravity.apply(gravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }

            foreground.draw(canvas);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateHotspot(MotionEvent event) {
        final int action = event.getActionMasked();
        // The hotspot is set only on ACTION_DOWN and only on API 21 or later, where setHotspot
        // exists, so a ripple starts at the touch point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && action == MotionEvent.ACTION_DOWN && foreground != null) {
            foreground.setHotspot(event.getX(), event.getY());
        }
    }

    public void setDrawable(final Drawable newDrawable) {
        if (foreground != newDrawable) {
            if (foreground != null) {
                // Detaching the old drawable stops it from invalidating or scheduling frames on
                // the host once it is replaced.
                foreground.setCallback(null);
                view.unscheduleDrawable(foreground);
            }
            foreground = newDrawable;
            boundsChanged = true;
            if (newDrawable != null) {
                // While a foreground is set the host must not skip drawing, or draw would never
                // run; with no drawable it is allowed to skip again.
                view.setWillNotDraw(false);
                newDrawable.setCallback(view);
                if (newDrawable.isStateful()) {
                    newDrawable.setState(view.getDrawableState());
                }
                if (gravity == Gravity.FILL) {
                    newDrawable.getPadding(new Rect());
                }
            } else {
                view.setWillNotDraw(true);
            }
            view.requestLayout();
            view.invalidate();
        }
    }

    /**
     * Sets the inner Gravity of the Drawable
     *
     * @param gravity The new Gravity
     */
    public void setGravity(int gravity) {
        if (this.gravity != gravity) {
            // Missing axes get defaults, so Gravity.CENTER_VERTICAL is stored as CENTER_VERTICAL |
            // START; the comparison with the current value runs before these defaults are added.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            this.gravity = gravity;
            if (this.gravity == Gravity.FILL && foreground != null) {
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }
            boundsChanged = true;
            view.requestLayout();
            view.invalidate();
        }
    }

    public Drawable getForeground() {
        return foreground;
    }

    /**
     * Describes how the foreground is positioned.
     *
     * @return foreground gravity.
     * @see #setGravity(int)
     */
    public int getGravity() {
        return gravity;
    }

    /**
     * If there's a current drawable for the foreground and it has state, it
     * needs to refresh its state
     */
    public void refreshDrawableState() {
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(view.getDrawableState());
        }
    }

    public void jumpToCurrentState() {
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    public boolean isCurrentDrawable(Drawable another) {
        return another == foreground;
    }

    /**
     * Marks the foreground bounds for recalculation. Called by the using view in onSizeChanged.
     */
    public void markSizeChanged() {
        boundsChanged = true;
    }
}
