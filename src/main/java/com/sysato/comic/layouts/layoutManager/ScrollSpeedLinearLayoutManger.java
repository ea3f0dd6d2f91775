package com.sysato.comic.layouts.layoutManager;

import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.h;

public class ScrollSpeedLinearLayoutManger extends LinearLayoutManager {
    @Override
    public void J1(RecyclerView recyclerView, RecyclerView.x state,
                                       int position) {
            // A new instance is built on every call, so no target or state carries over between
            // requests.
            RecyclerView.w smoothScroller = new h
                    (recyclerView.getContext()) {

                // Scroll direction comes from the layout manager
                @Override
                public PointF a
                (int targetPosition) {
                    return ScrollSpeedLinearLayoutManger.this.a(targetPosition);
                }

                // Fixed snap preference
                @Override
                protected int B() {
                    return -1;
                }
            };

            smoothScroller.p(position);
            K1(smoothScroller);
    }

    protected ScrollSpeedLinearLayoutManger() {
        // The superclass receives a null context; the constructor is protected, so only subclasses
        // or same-package code can create one.
        super(null);
    }
}
