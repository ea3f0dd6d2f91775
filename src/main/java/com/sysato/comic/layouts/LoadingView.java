/*
 * A loading animation that shows one image at a time inside a circular clip, cycling through seven
 * frames. In each cycle the image rises from one image-height below into place over 600 ms, then
 * sinks back down over 500 ms and stays there. The next frame is then shown and a new cycle starts
 * after 400 ms. The two animations chain through their end listeners, and the loop starts when the
 * view is attached to a window.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.book.fiction.R;

public class LoadingView extends LinearLayout {
    private ImageView imageView;
    /**
     * Frame drawables in display order; nextFrame wraps back to the first after the last.
     */
    private int[] frameIds = {R.drawable.loading_one, R.drawable.loading_two, R.drawable.loading_four, R.drawable.loading_five,R.drawable.loading_six,R.drawable.loading_seven,R.drawable.loading_eight};
    private int frameIndex;
    private int imageHeight;
    private Animation slideDownAnimation;
    private Animation slideUpAnimation;
    private CircleClipLayout circleView;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);

        initViews();
        initAnimations();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoading();
    }

    private void nextFrame() {
        // Wraps around: after index 6, the seventh frame, it returns to 0.
        frameIndex++;
        if (frameIndex == frameIds.length) {
            frameIndex = 0;
        }
        imageView.setImageResource(frameIds[frameIndex]);
    }

    private void initAnimations() {
        // imageHeight must already be set, which is why the constructor calls initViews before
        // initAnimations. With an 80 px image, the image starts 80 px below its place.
        slideDownAnimation = new TranslateAnimation(0, 0, imageHeight, 0);
        slideDownAnimation.setDuration(600);
        slideDownAnimation.setInterpolator(new DecelerateInterpolator());

        slideUpAnimation = new TranslateAnimation(0, 0, 0, imageHeight);
        slideUpAnimation.setDuration(500);
        slideUpAnimation.setInterpolator(new AccelerateInterpolator());
        // fillAfter keeps the image at its lowered position during the 400 ms pause before the
        // next cycle.
        slideUpAnimation.setFillAfter(true);

        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.startAnimation(slideUpAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nextFrame();
                // Waits 400 ms after switching frames before starting the next rise.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLoading();
                    }
                }, 400);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    private void initViews() {
        circleView = new CircleClipLayout(getContext());
        circleView.setBackgroundResource(R.drawable.loadding_bg);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        circleView.setLayoutParams(params);

        imageView = new ImageView(getContext());
        imageView.setImageResource(frameIds[frameIndex]);
        // Hidden until startLoading runs for the first time on attach.
        imageView.setVisibility(View.GONE);
        // The first frame's intrinsic height sets the travel distance for every frame.
        imageHeight = imageView.getDrawable().getIntrinsicHeight();
        circleView.addView(imageView);
        addView(circleView);
    }

    private void startLoading() {
        imageView.setVisibility(View.VISIBLE);
        // Clears any held animation state before starting the rise again.
        imageView.clearAnimation();
        imageView.startAnimation(slideDownAnimation);
    }

    private class CircleClipLayout extends RelativeLayout {

        private Path clipPath;

        public CircleClipLayout(Context context) {
            super(context);
            initClip();
        }

        private void initClip() {
            // A software layer makes the clip path apply on a software canvas.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loadding_bg);
            clipPath = new Path();
            // The circle is centred on the background bitmap with radius half its width, e.g. 120
            // × 120 gives centre (60, 60) and radius 60. The bitmap is decoded only for its size
            // and recycled right after.
            clipPath.addCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, Path.Direction.CCW);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Clipping after super.onDraw limits the children, drawn afterwards in dispatchDraw,
            // to the circle.
            canvas.clipPath(clipPath);
        }
    }
}
