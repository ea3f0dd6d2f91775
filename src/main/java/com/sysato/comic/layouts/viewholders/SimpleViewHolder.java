/*
 * Holder that only wraps its item view, with no child references and no binding.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;

public class SimpleViewHolder extends BaseViewHolder {


    public SimpleViewHolder(View view) {
        super(view);
    }

}
