/*
 * Holder for one comment row. It looks up the row's image, icon and text views once and exposes
 * them as public fields for the binding code to fill. Right after lookup, the avatar view gets a
 * shared image style from ImageHierarchyHelper.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.selection.ImageHierarchyHelper;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class CommentViewHolder extends BaseViewHolder {

    /**
     * The fields are public and non-final, so the binding code reads and writes them directly.
     */
    public SimpleDraweeView cover;
    public ImageView authorIcon;
    public ImageView vipIcon;
    public ImageView avVipIcon;
    public TextView name;
    public TextView level;
    public ImageView menu;
    public TextView createTime;
    public TextView content;
    public TextView likeCount;
    public TextView commentCount;
    public ImageView label;  //标签

    public CommentViewHolder(View view) {
        super(view);

        cover = (SimpleDraweeView) view.findViewById(R.id.iv_cover);
        authorIcon = (ImageView) view.findViewById(R.id.iv_author);
        vipIcon = (ImageView) view.findViewById(R.id.iv_vip);
        avVipIcon = (ImageView) view.findViewById(R.id.iv_av_vip);
        name = (TextView) view.findViewById(R.id.tv_name);
        level= (TextView) view.findViewById(R.id.tv_level);
        menu = (ImageView) view.findViewById(R.id.iv_menu);
        createTime = (TextView) view.findViewById(R.id.tv_create_time);
        content = (TextView) view.findViewById(R.id.tv_content);
        likeCount = (TextView) view.findViewById(R.id.tv_like_count);
        commentCount= (TextView) view.findViewById(R.id.tv_comment_count);
        label = (ImageView) view.findViewById(R.id.iv_label);
        // Applied once per holder, so the style stays in place each time the holder is rebound.
        ImageHierarchyHelper.applyImageStyle(cover);
    }
}
