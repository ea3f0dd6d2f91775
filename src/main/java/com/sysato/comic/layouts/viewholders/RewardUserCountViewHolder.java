/*
 * Finds the avatar, user name and mili count views once and styles the avatar, leaving only data
 * to set on each bind.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.TextView;

import app.selection.ImageHierarchyHelper;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class RewardUserCountViewHolder extends BaseViewHolder{

    public SimpleDraweeView headImage;
    public TextView userNameView;
    public TextView miliCountView;

    public RewardUserCountViewHolder(View itemView) {
        super(itemView);

        headImage = (SimpleDraweeView) itemView.findViewById(R.id.reward_user_head_img);
        userNameView = (TextView) itemView.findViewById(R.id.reward_user_name);
        miliCountView = (TextView) itemView.findViewById(R.id.reward_user_mili_count);

        // Runs once per holder, so every row that reuses this holder keeps the style.
        ImageHierarchyHelper.applyImageStyle(headImage);

    }
}
