/*
 * Looks up the avatar, name and mili-count views by the same ids as the other reward user holders,
 * and gives the avatar its style once.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.TextView;

import app.selection.ImageHierarchyHelper;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class RewardUserSimpleViewHolder extends BaseViewHolder{

    public SimpleDraweeView headImage;
    public TextView userNameView;
    public TextView miliCountView;

    public RewardUserSimpleViewHolder(View itemView) {
        super(itemView);

        headImage = (SimpleDraweeView) itemView.findViewById(R.id.reward_user_head_img);
        userNameView = (TextView) itemView.findViewById(R.id.reward_user_name);
        miliCountView = (TextView) itemView.findViewById(R.id.reward_user_mili_count);

        // The style is set at construction rather than per bind, since one holder is reused for
        // many rows.
        ImageHierarchyHelper.applyImageStyle(headImage);

    }
}
