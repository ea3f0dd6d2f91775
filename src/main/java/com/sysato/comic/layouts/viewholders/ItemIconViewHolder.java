/*
 * Holds the single ImageView found by id item_icon, looked up once so binds can set it directly.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.ImageView;

import com.book.fiction.R;

public class ItemIconViewHolder extends BaseViewHolder {


    public ImageView iconView;

    public ItemIconViewHolder(View itemView) {
        super(itemView);

        iconView = (ImageView) itemView.findViewById(R.id.item_icon);
    }
}
