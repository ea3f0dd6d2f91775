package com.sysato.comic.layouts.viewholders;

import android.view.View;

/**
 * Holds no child views; the item view is used as it is.
 */
public class BlankViewHolder extends BaseViewHolder {
    public BlankViewHolder(View itemView) {
        super(itemView);
    }
}
