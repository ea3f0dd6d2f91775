/*
 * The item view itself must be a TextView, since it is cast directly.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.TextView;

public class TextViewHolder extends BaseViewHolder {

    public TextView textView;

    public TextViewHolder(View itemView) {
        super(itemView);

        textView = (TextView) itemView;
    }

}
