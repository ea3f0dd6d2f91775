/*
 * Spins its image by 10 degrees every 30 ms while attached to a window, and stops on detach.
 */
package com.sysato.community.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LoadingCircleView extends ImageView {

    private int  rotation    = 0;
    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            rotation += 10;
            setRotation(rotation);
            // Removing any pending copy before reposting keeps at most one rotation step queued.
            removeCallbacks(rotateRunnable);
            postDelayed(rotateRunnable, 30);
        }
    };

    public LoadingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing first stops a reattach from queueing a second loop, which would double the
        // speed.
        removeCallbacks(rotateRunnable);
        postDelayed(rotateRunnable, 30);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The angle is kept, so a later attach resumes from the last rotation.
        removeCallbacks(rotateRunnable);
    }

}
