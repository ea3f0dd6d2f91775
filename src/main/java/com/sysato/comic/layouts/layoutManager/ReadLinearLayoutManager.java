package com.sysato.comic.layouts.layoutManager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ReadLinearLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public ReadLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Defaults to true; while false, canScrollVertically() returns false without consulting the superclass.
     */
    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    // Scrolling is allowed only while enabled
    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
