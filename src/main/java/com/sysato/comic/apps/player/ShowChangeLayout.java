package com.sysato.comic.apps.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The brightness and volume box shown over the video while a gesture changes them: an icon and a
 * bar from 0 to 100. The player lays it out vertical in portrait and horizontal in landscape
 * (setOrientation). It hides itself a second after the last show().
 */
public class ShowChangeLayout extends LinearLayout {

    private static final long HIDE_DELAY_MS = 1000;

    private final ImageView iconView;
    private final ProgressBar progressBar;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public ShowChangeLayout(Context context) {
        this(context, null);
    }

    public ShowChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int padding = dp(12);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(Color.argb(0x99, 0, 0, 0));

        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(dp(48), dp(48)));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        LayoutParams barParams = new LayoutParams(dp(120), LayoutParams.WRAP_CONTENT);
        barParams.setMargins(dp(8), dp(8), dp(8), dp(8));
        addView(progressBar, barParams);

        setVisibility(GONE);
    }

    public void setImageResource(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * @param progress 0 to 100
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void show() {
        setVisibility(VISIBLE);
        removeCallbacks(hideTask);
        postDelayed(hideTask, HIDE_DELAY_MS);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
