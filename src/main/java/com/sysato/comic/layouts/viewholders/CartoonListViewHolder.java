/*
 * Caches the cover, title, author, status, read-history and check-box views of a list row as
 * public fields, found once in the constructor for an adapter to fill on each bind.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.view.SimpleDraweeViewWithShadow;

public class CartoonListViewHolder extends BaseViewHolder {

    public SimpleDraweeViewWithShadow coverView;
    public TextView titleView;
    public TextView authorView;
    public TextView statusView;
    public TextView readHistoryView;
    public CheckBox checkBox;

    public CartoonListViewHolder(View itemView) {
        super(itemView);

        // Each cast assumes the layout holds that view type under this id; a mismatched type
        // throws ClassCastException when the holder is built.
        coverView = (SimpleDraweeViewWithShadow) itemView.findViewById(R.id.cartoon_cover);
        titleView = (TextView) itemView.findViewById(R.id.cartoon_title);
        authorView = (TextView) itemView.findViewById(R.id.cartoon_author);
        statusView = (TextView) itemView.findViewById(R.id.cartoon_status);
        readHistoryView = (TextView) itemView.findViewById(R.id.read_history);
        checkBox = (CheckBox) itemView.findViewById(R.id.cartoon_check);

    }

}
