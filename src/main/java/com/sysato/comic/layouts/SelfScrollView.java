/*
 * ScrollView that forwards each scroll offset change, with the new and old positions, to a single
 * optional listener after the base class has handled it.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SelfScrollView extends ScrollView {

    public interface ScrollListener {
        public void onScroll(SelfScrollView scrollView, int l, int t, int oldL, int oldT);
    }

    /**
     * Only one listener is kept; setting another replaces it, and null stops the forwarding.
     */
    private ScrollListener listener = null;

    public SelfScrollView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (listener != null) {
            listener.onScroll(this, l, t, oldl, oldt);
        }
    }
}
