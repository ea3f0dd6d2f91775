/*
 * Caches three child views of a reward user row as public fields; each cast assumes that view type
 * under its id.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.TextView;

import app.selection.ImageHierarchyHelper;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class RewardUserViewHolder extends BaseViewHolder{

    public SimpleDraweeView headImage;
    public TextView userNameView;
    public TextView miliCountView;

    public RewardUserViewHolder(View itemView) {
        super(itemView);

        headImage = (SimpleDraweeView) itemView.findViewById(R.id.reward_user_head_img);
        userNameView = (TextView) itemView.findViewById(R.id.reward_user_name);
        miliCountView = (TextView) itemView.findViewById(R.id.reward_user_mili_count);

        // Applying the avatar style in the constructor means it happens once per holder rather
        // than once per bound row.
        ImageHierarchyHelper.applyImageStyle(headImage);

    }
}
