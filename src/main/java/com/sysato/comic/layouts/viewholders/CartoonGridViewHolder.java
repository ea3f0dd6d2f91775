/*
 * Holds the three child views of a grid cell, looked up once by id, so an adapter can set the
 * content, the update icon and the check box without searching the view tree again.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.book.fiction.R;
import com.sysato.comic.layouts.category.CartoonGridItemView;

public class CartoonGridViewHolder extends BaseViewHolder {

    public CartoonGridItemView contentView;
    public ImageView updateIcon;
    public CheckBox checkBox;

    public CartoonGridViewHolder(View itemView) {
        super(itemView);

        contentView = (CartoonGridItemView) itemView.findViewById(R.id.cartoon_content);
        updateIcon = (ImageView) itemView.findViewById(R.id.cartoon_update);
        checkBox = (CheckBox) itemView.findViewById(R.id.cartoon_check);
    }

}
