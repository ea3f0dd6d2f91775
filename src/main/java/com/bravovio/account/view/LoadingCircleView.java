/*
 * Spins its image while attached to a window by adding 10 degrees of rotation every 30
 * milliseconds.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class LoadingCircleView extends AppCompatImageView {
    private int angle = 0;

    public LoadingCircleView(Context context) {
        this(context, null);
    }

    public LoadingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a single pending rotation, so attaching again cannot queue a second
        // loop that would double the speed.
        removeCallbacks(rotateRunnable);
        postDelayed(rotateRunnable, 30);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(rotateRunnable);
    }

    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            angle += 10;
            setRotation(angle);
            // The loop follows the same rule: at most one callback stays queued.
            removeCallbacks(rotateRunnable);
            postDelayed(rotateRunnable, 30);
        }
    };

}
