/*
 * Renders one episode row in a detail list: cover, title, date, like count, and a group of fee
 * views whose look is chosen from the episode's fee information. An adapter calls the plain
 * setters for text and image, then bindFee, which switches on feeType and hands off to one private
 * state method. Each state method sets the visibility of all four fee views (pay block, lock icon,
 * lock text, unlock text), so after any of them runs no fee view keeps the visibility its last
 * episode left. When status is true, every state shows the unlocked icon.
 */
package com.sysato.comic.layouts.viewholders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.selection.AppUtils;

import com.book.fiction.R;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.view.SimpleDraweeViewWithShadow;

public class EpisodeDetailViewHolder extends BaseViewHolder {

    private SimpleDraweeViewWithShadow cover;
    private TextView titleView;
    private TextView dateView;
    private LinearLayout payView;
    private TextView payAmountView;
    private ImageView lockImage;
    private TextView lockTextView;
    private TextView likeTextView;
    private TextView unlockView;

    /**
     * Loaded once per holder and reused by setTitleUnlockIconVisible, so toggling the icon does
     * not reload the resource on each bind.
     */
    private Drawable titleDrawable;

    public EpisodeDetailViewHolder(View itemView) {
        super(itemView);

        cover = (SimpleDraweeViewWithShadow) itemView.findViewById(R.id.episode_cover_view);
        titleView = (TextView) itemView.findViewById(R.id.episode_title_view);
        dateView = (TextView) itemView.findViewById(R.id.episode_date_view);
        payView = (LinearLayout) itemView.findViewById(R.id.episode_pay_view);
        payAmountView = (TextView) itemView.findViewById(R.id.episode_pay_amount_view);
        lockImage = (ImageView) itemView.findViewById(R.id.episode_lock_img);
        lockTextView = (TextView) itemView.findViewById(R.id.episode_lock_text);
        likeTextView = (TextView) itemView.findViewById(R.id.episode_like_text_view);
        unlockView = (TextView) itemView.findViewById(R.id.episode_unlock_view);

        titleDrawable = itemView.getContext().getResources().getDrawable(R.drawable.current_location);
    }

    /**
     * With status false, shows the lock icon and the lock-all hint text; with status true, shows
     * only the unlocked icon. The pay and unlock views are hidden either way.
     */
    private void applyLockAllState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        payView.setVisibility(View.GONE);
        unlockView.setVisibility(View.GONE);
        lockImage.setVisibility(View.VISIBLE);
        if (fee.status) {
            lockTextView.setVisibility(View.GONE);
            lockImage.setImageResource(R.drawable.episode_item_unlock);
        } else {
            lockTextView.setVisibility(View.VISIBLE);
            lockImage.setImageResource(R.drawable.episode_item_lock);
            lockTextView.setText(R.string.lock_all_episode_hint);
        }
    }

    /**
     * Used when there is no fee information: all four fee views go GONE, so the row shows no price
     * or lock.
     */
    private void hideAllFeeViews() {
        payView.setVisibility(View.GONE);
        lockImage.setVisibility(View.GONE);
        lockTextView.setVisibility(View.GONE);
        unlockView.setVisibility(View.GONE);
    }

    /**
     * Example: fee 30 with status false shows the pay block with text "30" and the lock icon;
     * status true hides the pay block and shows the unlocked icon. The lock and unlock texts stay
     * hidden.
     */
    private void applyPayState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        lockTextView.setVisibility(View.GONE);
        unlockView.setVisibility(View.GONE);
        lockImage.setVisibility(View.VISIBLE);
        if (fee.status) {
            payView.setVisibility(View.GONE);
            lockImage.setImageResource(R.drawable.episode_item_unlock);
        } else {
            payView.setVisibility(View.VISIBLE);
            payAmountView.setText(String.valueOf(fee.fee));
            lockImage.setImageResource(R.drawable.episode_item_lock);
        }
    }

    /**
     * The unlock text is shown in both branches, formatted from detail_unlock_text with unlockDay;
     * only the locked branch also shows the pay block and amount.
     */
    private void applyUnlockTextState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        lockTextView.setVisibility(View.GONE);
        lockImage.setVisibility(View.VISIBLE);
        unlockView.setVisibility(View.VISIBLE);

        if (fee.status) {
            payView.setVisibility(View.GONE);
            unlockView.setText(itemView.getContext().getResources().getString(R.string.detail_unlock_text, fee.unlockDay));
            lockImage.setImageResource(R.drawable.episode_item_unlock);
        } else {
            payView.setVisibility(View.VISIBLE);
            payAmountView.setText(String.valueOf(fee.fee));
            unlockView.setText(itemView.getContext().getResources().getString(R.string.detail_unlock_text, fee.unlockDay));
            lockImage.setImageResource(R.drawable.episode_item_lock);
        }
    }

    /**
     * The locked case picks the icon and label by feeVipType: 1 gives the read-VIP icon and
     * vip_read text, and any other value gives the video-VIP icon and vip_video text.
     */
    private void applyVipReadOrVideoState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        unlockView.setVisibility(View.GONE);
        payView.setVisibility(View.GONE);
        lockImage.setVisibility(View.VISIBLE);
        if (fee.status) {
            lockTextView.setVisibility(View.GONE);
            lockImage.setImageResource(R.drawable.episode_item_unlock);
        } else {
            lockTextView.setVisibility(View.VISIBLE);

            if (fee.feeVipType == 1) {
                lockImage.setImageResource(R.drawable.episode_item_read_vip_lock);
                lockTextView.setText(R.string.vip_read);
            } else {
                lockImage.setImageResource(R.drawable.episode_item_video_vip_lock);
                lockTextView.setText(R.string.vip_video);
            }
        }
    }

    /**
     * Like the VIP read or video state, but the locked text comes from lock_vip_first_hint filled
     * with the label that AppUtils.getVipLabel returns for feeVipType.
     */
    private void applyVipFirstHintState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        payView.setVisibility(View.GONE);
        unlockView.setVisibility(View.GONE);
        lockImage.setVisibility(View.VISIBLE);
        if (fee.status) {
            lockTextView.setVisibility(View.GONE);
            lockImage.setImageResource(R.drawable.episode_item_unlock);
        } else {
            lockTextView.setVisibility(View.VISIBLE);
            if (fee.feeVipType == 1) {
                lockImage.setImageResource(R.drawable.episode_item_read_vip_lock);
            } else {
                lockImage.setImageResource(R.drawable.episode_item_video_vip_lock);
            }
            String vipText = AppUtils.getVipLabel(itemView.getContext(), fee.feeVipType);
            lockTextView.setText(itemView.getContext().getResources().getString(R.string.lock_vip_first_hint, vipText));
        }
    }

    /**
     * Unlike the other two states driven by feeVipType, this one also shows the pay block and
     * amount when locked, next to the lock_vip_free_hint text.
     */
    private void applyVipFreeHintState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        unlockView.setVisibility(View.GONE);
        lockImage.setVisibility(View.VISIBLE);
        if (fee.status) {
            lockTextView.setVisibility(View.GONE);
            payView.setVisibility(View.GONE);
            lockImage.setImageResource(R.drawable.episode_item_unlock);
        } else {
            lockTextView.setVisibility(View.VISIBLE);
            payView.setVisibility(View.VISIBLE);

            if (fee.feeVipType == 1) {
                lockImage.setImageResource(R.drawable.episode_item_read_vip_lock);
            } else {
                lockImage.setImageResource(R.drawable.episode_item_video_vip_lock);
            }
            payAmountView.setText(String.valueOf(fee.fee));
            String vipText = AppUtils.getVipLabel(itemView.getContext(), fee.feeVipType);
            lockTextView.setText(itemView.getContext().getResources().getString(R.string.lock_vip_free_hint, vipText));
        }
    }


    /**
     * Passes the URL to the cover view's setImageURI; loading is left to that view.
     */
    public void setCover(String url) {
        cover.setImageURI(url);
    }

    public void setLikeCount(int like) {
        likeTextView.setText(String.valueOf(like));
    }

    /**
     * The int is passed straight to AppUtils.formatDate, which defines its unit and format.
     */
    public void setDate(int time) {
        dateView.setText(AppUtils.formatDate(time));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * A null fee hides every fee view. A feeType of 1, 2, 3, 4, 5 or 7 selects one state method;
     * any other value matches no case and leaves the fee views as they were, which on a recycled
     * row means the previous episode's state.
     */
    public void bindFee(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        if (fee == null) {
            hideAllFeeViews();
        } else {
            switch (fee.feeType) {

                case 1:
                    applyPayState(fee);
                    break;
                case 2:
                    applyUnlockTextState(fee);
                    break;
                case 3:
                    applyVipReadOrVideoState(fee);
                    break;
                case 5:
                    applyVipFirstHintState(fee);
                    break;
                case 7:
                    applyVipFreeHintState(fee);
                    break;
                case 4:
                    applyLockAllState(fee);
                    break;
            }

        }
    }


    /**
     * Dimmed titles use gray_text_color and others black; both branches set a color, so a recycled
     * row does not keep the last one.
     */
    public void setTitleDimmed(boolean dimmed) {

        Context context = itemView.getContext();
        if (dimmed) {
            titleView.setTextColor(context.getResources().getColor(R.color.gray_text_color));
        } else {
            titleView.setTextColor(context.getResources().getColor(R.color.black));
        }

    }

    /**
     * Puts the cached drawable on the right of the title, or clears it when false; passing null
     * for the other sides also clears them, and the drawable is sized by its own bounds.
     */
    public void setTitleUnlockIconVisible(boolean unlock) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, unlock ? titleDrawable : null, null);
    }


}
