/*
 * Behaves like a ViewPager, except that exceptions thrown while handling touches are swallowed and
 * reported as an unhandled event. Interception catches any Exception, while onTouchEvent catches
 * only IllegalArgumentException.
 */
package com.bravovio.community.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            // Returning false means the pager does not take over the gesture, so children keep
            // receiving it.
            return false;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }


}
