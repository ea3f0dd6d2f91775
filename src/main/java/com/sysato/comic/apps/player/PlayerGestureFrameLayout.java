package com.sysato.comic.apps.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The layer over the video that turns touches into player gestures: a tap, a double tap, a
 * horizontal swipe to seek, and a vertical swipe on the left half for brightness or on the right
 * half for volume. The kind of a swipe is fixed by its first scroll. Touches the children (the
 * control bars) take are not seen here.
 */
public class PlayerGestureFrameLayout extends FrameLayout {

    /**
     * The scroll callbacks get the touch-down event, the current event and the scroll distance
     * since the last call, as GestureDetector gives them.
     */
    public interface GestureListener {
        void onDown(MotionEvent event);

        void onSingleTap(MotionEvent event);

        void onDoubleTap(MotionEvent event);

        void onSeekScroll(MotionEvent down, MotionEvent current, float distanceX, float distanceY);

        void onBrightnessScroll(MotionEvent down, MotionEvent current, float distanceX, float distanceY);

        void onVolumeScroll(MotionEvent down, MotionEvent current, float distanceX, float distanceY);

        /**
         * The finger left the screen after a seek swipe.
         */
        void onSeekEnd(MotionEvent event);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_SEEK = 1;
    private static final int MODE_BRIGHTNESS = 2;
    private static final int MODE_VOLUME = 3;

    private GestureListener listener;
    private final GestureDetector detector;
    private int mode = MODE_NONE;

    public PlayerGestureFrameLayout(Context context) {
        this(context, null);
    }

    public PlayerGestureFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mode = MODE_NONE;
                if (listener != null) {
                    listener.onDown(e);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTap(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onDoubleTap(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent current, float distanceX, float distanceY) {
                if (listener == null || down == null) {
                    return false;
                }
                if (mode == MODE_NONE) {
                    if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                        mode = MODE_SEEK;
                    } else if (down.getX() < getWidth() / 2f) {
                        mode = MODE_BRIGHTNESS;
                    } else {
                        mode = MODE_VOLUME;
                    }
                }
                if (mode == MODE_SEEK) {
                    listener.onSeekScroll(down, current, distanceX, distanceY);
                } else if (mode == MODE_BRIGHTNESS) {
                    listener.onBrightnessScroll(down, current, distanceX, distanceY);
                } else {
                    listener.onVolumeScroll(down, current, distanceX, distanceY);
                }
                return true;
            }
        });
    }

    public void setVideoGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mode == MODE_SEEK && listener != null) {
                listener.onSeekEnd(event);
            }
            mode = MODE_NONE;
        }
        return handled || super.onTouchEvent(event);
    }
}
