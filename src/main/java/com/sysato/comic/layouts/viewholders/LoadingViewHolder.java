/*
 * The row's root must itself be a LoadingView; it is cast directly, not found by id.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;

import com.sysato.comic.layouts.LoadingView;

public class LoadingViewHolder extends BaseViewHolder {

    public LoadingView loadingView;

    public LoadingViewHolder(View itemView) {
        super(itemView);
        loadingView = (LoadingView) itemView;
    }

}
