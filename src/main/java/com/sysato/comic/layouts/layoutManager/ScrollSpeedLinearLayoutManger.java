/*
 * Smooth scrolls to an adapter position with a LinearSmoothScroller that takes its direction from
 * this layout manager and, for vertical lists, stops with the target's top edge at the start of
 * the list; all other layout behaviour is inherited unchanged.
 */
package com.sysato.comic.layouts.layoutManager;

import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

public class ScrollSpeedLinearLayoutManger extends LinearLayoutManager {
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller
                    (recyclerView.getContext()) {

                // Scroll direction comes from the layout manager
                @Override
                public PointF computeScrollVectorForPosition
                (int targetPosition) {
                    return ScrollSpeedLinearLayoutManger.this.computeScrollVectorForPosition(targetPosition);
                }

                // Fixed snap preference
                @Override
                protected int getVerticalSnapPreference() {
                    // SNAP_TO_START aligns the target with the top edge of the list even when the
                    // target is above or below the viewport.
                    return SNAP_TO_START;
                }
            };

            // The target must be set before startSmoothScroll hands the scroller to the layout
            // manager, which then moves toward that position over several frames.
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
    }

    protected ScrollSpeedLinearLayoutManger() {
        super(null);
    }
}
