/*
 * Caches the avatar, name, two VIP icons, level, mili and ranking views of one reward ranking row
 * as public fields for an adapter to fill.
 */
package com.sysato.comic.layouts.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.selection.ImageHierarchyHelper;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class RewardRankViewHolder extends BaseViewHolder {

    public SimpleDraweeView headImage;
    public TextView nameView;
    public ImageView vipIcon;
    public ImageView avVipIcon;
    public TextView levelView;
    public TextView miliView;
    public TextView rankingView;

    public RewardRankViewHolder(View itemView) {
        super(itemView);

        headImage = (SimpleDraweeView) itemView.findViewById(R.id.reward_user_head_img);
        nameView = (TextView) itemView.findViewById(R.id.reward_name);
        levelView = (TextView) itemView.findViewById(R.id.reward_level);
        miliView = (TextView) itemView.findViewById(R.id.reward_mili);
        rankingView = (TextView) itemView.findViewById(R.id.reward_ranking);
        vipIcon = (ImageView) itemView.findViewById(R.id.reward_vip);
        avVipIcon = (ImageView) itemView.findViewById(R.id.reward_av_vip);

        // The avatar's display style is applied once here, when the holder is built, instead of on
        // every bind, because the holder is reused across rows.
        ImageHierarchyHelper.applyImageStyle(headImage);

    }
}
