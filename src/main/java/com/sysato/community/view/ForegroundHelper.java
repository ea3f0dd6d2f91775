/*
 * Draws one drawable over its owning view and keeps the drawable's bounds, state, hotspot and
 * callback in step with that view. Bounds are computed lazily: setters, size changes and changed
 * layouts set boundsDirty, and draw recomputes the bounds only then. The owning view forwards its
 * drawing, state, touch and layout calls here.
 */
package com.sysato.community.view;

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

class ForegroundHelper {
    private final View view;

    public ForegroundHelper(View view) {
        this.view = view;
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
    }

    /**
     * These rectangles are reused across draws so no allocation happens during drawing.
     */
    private final Rect contentRect = new Rect();
    private final Rect resolvedRect = new Rect();
    private int gravity = Gravity.FILL;

    /**
     * When true, the drawable is placed against the whole view. When false, it is placed inside
     * the view's padding.
     */
    protected boolean fillBounds = true;
    boolean boundsDirty = false;

    public void draw(Canvas canvas) {
        if (drawable == null) return;

        final Drawable d = drawable;
        if (boundsDirty) {
            boundsDirty = false;
            final Rect contentRect = this.contentRect;
            final Rect selfBounds = this.resolvedRect;
            // Using the width and height gives local coordinates from 0 to w and 0 to h, which are
            // the canvas coordinates during draw.
            final int w = view.getRight() - view.getLeft();
            final int h = view.getBottom() - view.getTop();

            if (fillBounds) {
                contentRect.set(0, 0, w, h);
            } else {
                contentRect.set(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    w - view.getPaddingRight(),
                    h - view.getPaddingBottom()
                );
            }

            // With FILL, the drawable takes the whole content rect. With CENTER, a 48x48 drawable
            // in a 200x100 rect gets (76,26,124,74).
            Gravity.apply(
                gravity,
                d.getIntrinsicWidth(),
                d.getIntrinsicHeight(),
                contentRect,
                selfBounds
            );
            d.setBounds(selfBounds);
        }
        // The drawable is drawn on every call, and only the bounds calculation is cached.
        d.draw(canvas);
    }

    public void updateDrawableState() {
        final Drawable d = drawable;
        if (d != null && d.isStateful()) {
            d.setState(view.getDrawableState());
        }
    }

    private Drawable drawable;

    public Drawable getDrawable() {
        return drawable;
    }

    public int getGravity() {
        return gravity;
    }

    public void jumpToCurrentState() {
        final Drawable d = drawable;
        if (d != null) d.jumpToCurrentState();
    }

    public void markBoundsDirty(boolean b) {
        // A false argument leaves an earlier dirty mark pending instead of clearing it.
        if (b) boundsDirty = true;
    }

    public void onSizeChanged() {
        boundsDirty = true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateHotspot(MotionEvent event) {
        // setHotspot exists only from API 21, and only ACTION_DOWN moves the hotspot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (drawable == null) return;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                drawable.setHotspot(event.getX(), event.getY());
            }
        }
    }

    public void setDrawable(Drawable d) {
        if (drawable != d) {
            if (drawable != null) {
                // The old drawable is detached so its invalidations and scheduled frames no longer
                // reach the view.
                drawable.setCallback(null);
                view.unscheduleDrawable(drawable);
            }

            drawable = d;
            boundsDirty = true;

            if (d != null) {
                // A ViewGroup skips draw by default, so drawing must be enabled or the foreground
                // would never appear.
                view.setWillNotDraw(false);
                d.setCallback(view);
                if (d.isStateful()) d.setState(view.getDrawableState());

                if (gravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    d.getPadding(padding);
                }
            } else {
                view.setWillNotDraw(true);
            }

            view.requestLayout();
            view.invalidate();
        }
    }

    public void setGravity(int g) {
        if (gravity != g) {
            // A missing horizontal part becomes START and a missing vertical part becomes TOP. For
            // example, CENTER_VERTICAL is stored as CENTER_VERTICAL|START. The inequality test
            // above compares the raw value, so repeating such a value sets it again.
            if ((g & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                g |= Gravity.START;
            }

            if ((g & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                g |= Gravity.TOP;
            }

            gravity = g;

            if (gravity == Gravity.FILL && drawable != null) {
                final Rect padding = new Rect();
                drawable.getPadding(padding);
            }
            boundsDirty = true;
            view.requestLayout();
            view.invalidate();
        }
    }

    public boolean isOwnDrawable(Drawable d) {
        return d == drawable;
    }
}
