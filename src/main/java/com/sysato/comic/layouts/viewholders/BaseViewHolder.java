/*
 * Abstract RecyclerView holder that the list holders here extend; it adds nothing beyond storing
 * the item view.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
