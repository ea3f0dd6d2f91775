package com.sysato.comic.layouts.read;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The page list of the comic reader (id read_content_view in activity_read_view). Besides
 * scrolling it reports taps on the pages to a gesture listener, which ReadControlLayout uses to
 * turn pages or show and hide the bars.
 */
public class ReadRecyclerView extends RecyclerView {

    private GestureDetector gestureDetector;

    public ReadRecyclerView(Context context) {
        this(context, null);
    }

    public ReadRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Touches that reach the list itself (not taken by a clickable row) go to this listener too.
     */
    public void setSimpleOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        if (listener == null) {
            gestureDetector = null;
        } else {
            gestureDetector = new GestureDetector(getContext(), listener);
        }
    }

    /**
     * Stops a running fling or smooth scroll, before the list is filled with another episode.
     */
    public void resetScrollState() {
        stopScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(e);
        }
        return super.onTouchEvent(e);
    }
}
