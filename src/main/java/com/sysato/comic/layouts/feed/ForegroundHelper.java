/*
 * Keeps one foreground drawable for a host view and does the drawing, state, hotspot and bounds
 * work that the host forwards to it. Setting the drawable or gravity, or a size or frame change in
 * the host, only marks the bounds dirty. The next draw call then recomputes them from the host's
 * current size, padding and gravity. The host must call draw after its own content for the overlay
 * to sit on top. The drawable gets the host as its callback, so the host must also accept it in
 * verifyDrawable.
 */
package com.sysato.comic.layouts.feed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import app.theme.ThemeAttrs;

class ForegroundHelper {
    /**
     * Null means there is no overlay; every method except setForeground then does nothing.
     */
    private Drawable foreground;
    /**
     * Both rectangles are reused between draws. paddingBounds is the area the drawable may occupy,
     * and gravityBounds is what is left of it once gravity is applied.
     */
    private final Rect paddingBounds = new Rect();
    private final Rect gravityBounds = new Rect();
    private int gravity = Gravity.FILL;
    /**
     * When true the drawable covers the whole view; when false it stays inside the host's padding.
     */
    protected boolean fillBounds = true;
    /**
     * Set by any change that moves the overlay, and cleared by draw once the bounds have been
     * recomputed.
     */
    boolean boundsDirty = false;
    private final View view;

    public ForegroundHelper(View view) {
        this.view = view;
    }

    public void draw(Canvas canvas) {
        if (foreground == null) return;
        if (boundsDirty) {
            boundsDirty = false;
            final Rect selfBounds = paddingBounds;
            final Rect overlayBounds = gravityBounds;
            // Size comes from the host's frame, so it matches what was laid out. Example: a frame
            // from 0,0 to 1080,300 with padding 20 and fillBounds false gives the area 20,20 to
            // 1060,280.
            final int w = view.getRight() - view.getLeft();
            final int h = view.getBottom() - view.getTop();
            if (fillBounds) {
                selfBounds.set(0, 0, w, h);
            } else {
                selfBounds.set(view.getPaddingLeft(),
                        view.getPaddingTop(),
                        w - view.getPaddingRight(),
                        h - view.getPaddingBottom());
            }
            // With the default FILL gravity the drawable is stretched over the whole area;
            // otherwise it keeps its intrinsic size and is placed by gravity.
            Gravity.apply(gravity, foreground.getIntrinsicWidth(),
                    foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
            foreground.setBounds(overlayBounds);
        }
        foreground.draw(canvas);
    }

    public void refreshState() {
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(view.getDrawableState());
        }
    }

    public Drawable getForeground() {
        return foreground;
    }

    public int getGravity() {
        return gravity;
    }

    public void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 of the styled array holds the drawable, 1 the gravity and 2 the fill flag. The
        // current gravity stays when its attribute is absent, and fillBounds falls back to true.
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.attrsSecond, defStyle, 0);
        gravity = a.getInt(1, gravity);

        Drawable d = a.getDrawable(0);
        if (d != null) {
            setForeground(d);
        }

        fillBounds = a.getBoolean(2, true);

        a.recycle();
    }

    public void jumpToCurrentState() {
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    /**
     * Called from layout so that bounds are recomputed only when the host's frame actually
     * changed.
     */
    public void markDirtyIf(boolean isremeasured) {
        if (isremeasured) {
            boundsDirty = true;
        }
    }

    public void markDirty() {
        boundsDirty = true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setHotspot(MotionEvent event) {
        // Hotspots exist only from Lollipop on. Taking the position from the down event lets a
        // ripple start where the finger touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                event.getActionMasked() == MotionEvent.ACTION_DOWN &&
                foreground != null) {
            foreground.setHotspot(event.getX(), event.getY());
        }
    }

    public void setForeground(Drawable drawable) {
        // Passing the same drawable again does nothing, so its callback and state stay as they
        // are.
        if (foreground != drawable) {
            if (foreground != null) {
                // Detaching the old drawable's callback and scheduled frames stops it from
                // invalidating or animating the host after it is replaced.
                foreground.setCallback(null);
                view.unscheduleDrawable(foreground);
            }

            foreground = drawable;
            boundsDirty = true;

            if (drawable != null) {
                // A ViewGroup skips drawing by default. Clearing that flag makes draw run so the
                // overlay appears; the null branch sets it back.
                view.setWillNotDraw(false);
                drawable.setCallback(view);
                if (drawable.isStateful()) {
                    // Syncs the new drawable with the host's current pressed, focused and similar
                    // states, so it does not show a stale look until the next state change.
                    drawable.setState(view.getDrawableState());
                }
                if (gravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                view.setWillNotDraw(true);
            }
            view.requestLayout();
            view.invalidate();
        }
    }

    public void setGravity(int gravity) {
        if (this.gravity != gravity) {
            // Missing axes are filled in: a gravity with no horizontal part gets START and one
            // with no vertical part gets TOP. For example, CENTER_VERTICAL becomes CENTER_VERTICAL
            // | START.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            this.gravity = gravity;
            boundsDirty = true;

            if (this.gravity == Gravity.FILL && foreground != null) {
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }

            view.requestLayout();
            view.invalidate();
        }
    }



    /**
     * Identity comparison, used by the host's verifyDrawable.
     */
    public boolean isCurrentDrawable(Drawable drawable) {
        return drawable == foreground;
    }
}
