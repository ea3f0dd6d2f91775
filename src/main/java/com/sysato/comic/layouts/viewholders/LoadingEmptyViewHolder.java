/*
 * Keeps the TextView with id loading_empty_text, found once, so an adapter can set its message
 * without a lookup on each bind.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.TextView;

import com.book.fiction.R;

public class LoadingEmptyViewHolder extends BaseViewHolder {

    public TextView emptyText;

    public LoadingEmptyViewHolder(View itemView) {
        super(itemView);

        emptyText = (TextView) itemView.findViewById(R.id.loading_empty_text);

    }

}
