/*
 * Holds only its item view and exposes no child views to bind.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;

public class SpacerViewHolder extends BaseViewHolder {
    public SpacerViewHolder(View itemView) {
        super(itemView);
    }
}
