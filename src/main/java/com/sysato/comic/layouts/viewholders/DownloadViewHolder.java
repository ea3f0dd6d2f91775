/*
 * Holds the cover, text views and selection checkbox of one download list row. They are looked up
 * once when the holder is created and exposed as public fields to bind.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * View holder for the cartoon downloading list item.
 */
public class DownloadViewHolder extends BaseViewHolder {

    public SimpleDraweeView cover;

    public TextView title;
    public TextView author;
    public TextView status;
    public TextView downloadProgress;

    public CheckBox checkBox;

    /**
     * findViewById returns null for an id that is missing from the inflated layout, leaving that
     * field null.
     */
    public DownloadViewHolder(View view) {
        super(view);

        cover = (SimpleDraweeView) view.findViewById(R.id.cartoon_cover);
        title = (TextView) view.findViewById(R.id.cartoon_title);
        author = (TextView) view.findViewById(R.id.cartoon_author);
        status = (TextView) view.findViewById(R.id.cartoon_status);
        downloadProgress = (TextView) view.findViewById(R.id.download_progress);

        checkBox = (CheckBox) view.findViewById(R.id.cartoon_check);
    }
}
