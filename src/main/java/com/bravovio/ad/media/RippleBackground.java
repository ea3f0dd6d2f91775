package com.bravovio.ad.media;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * The "breathing light" behind the title entrance's avatar (AdIpEntranceView.ripple): while
 * started, rings of the set colour grow from the avatar's edge to the view's edge and fade out.
 * The player sets the colour, starts it when the entrance shows and stops it when it hides.
 */
public class RippleBackground extends FrameLayout {

    private static final int RING_COUNT = 3;
    private static final long DURATION_MS = 2400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        setWillNotDraw(false);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void startRipple() {
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRipple();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float outer = Math.min(cx, cy);
        float inner = outer;
        if (getChildCount() > 0) {
            inner = Math.min(getChildAt(0).getWidth(), getChildAt(0).getHeight()) / 2f;
        }
        int alpha = paint.getAlpha();
        for (int i = 0; i < RING_COUNT; i++) {
            // the rings are spread evenly over one period
            float f = (progress + (float) i / RING_COUNT) % 1f;
            paint.setAlpha((int) (alpha * (1f - f) * 0.6f));
            canvas.drawCircle(cx, cy, inner + (outer - inner) * f, paint);
        }
        paint.setAlpha(alpha);
    }
}
