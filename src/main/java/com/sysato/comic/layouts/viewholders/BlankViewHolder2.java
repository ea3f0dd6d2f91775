package com.sysato.comic.layouts.viewholders;

import android.view.View;

/**
 * Holds no child views; the item view is used as it is.
 */
public class BlankViewHolder2 extends BaseViewHolder {
    public BlankViewHolder2(View itemView) {
        super(itemView);
    }
}
