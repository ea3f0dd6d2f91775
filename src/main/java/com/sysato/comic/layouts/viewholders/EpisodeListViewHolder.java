/*
 * Renders one episode row in a compact list: title, date, a new marker, and fee views driven by
 * the episode's fee information. bindFee switches on feeType to one private state method, and each
 * of these sets the visibility of all four fee views (pay text, lock icon, lock text, lock-time
 * text), so a recycled row starts clean. The plain setters and bindFee touch separate view
 * properties and can be called in any order. Status true yields the unlocked icon in every state.
 */
package com.sysato.comic.layouts.viewholders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.selection.AppUtils;

import com.book.fiction.R;
import com.sysato.comic.models.ComicDetailEpisodesResult;

public class EpisodeListViewHolder extends BaseViewHolder {

    private TextView titleView;
    private TextView dateView;
    private TextView payView;
    private ImageView lockImage;
    private TextView lockTextView;
    private TextView newView;
    private TextView lockTimeView;

    /**
     * Cached once in the constructor and attached or removed by setTitleUnlockIconVisible.
     */
    private Drawable titleDrawable;

    public EpisodeListViewHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.episode_title_view);
        dateView = (TextView) itemView.findViewById(R.id.episode_date_view);
        payView = (TextView) itemView.findViewById(R.id.episode_pay_view);
        lockImage = (ImageView) itemView.findViewById(R.id.episode_lock_img);
        lockTextView = (TextView) itemView.findViewById(R.id.episode_lock_text);
        newView = (TextView) itemView.findViewById(R.id.episode_new_view);
        lockTimeView = (TextView) itemView.findViewById(R.id.episode_lock_time_view);
        titleDrawable = itemView.getContext().getResources().getDrawable(R.drawable.current_location);
    }


    /**
     * Locked: the lock icon plus lock_all_episode_hint text. Unlocked: only the unlocked icon.
     */
    private void applyLockAllState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        payView.setVisibility(View.GONE);
        lockTimeView.setVisibility(View.GONE);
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
     * For a null fee, every fee view goes GONE.
     */
    private void hideAllFeeViews() {
        payView.setVisibility(View.GONE);
        lockImage.setVisibility(View.GONE);
        lockTextView.setVisibility(View.GONE);
        lockTimeView.setVisibility(View.GONE);
    }

    /**
     * Unlike the detail row, the locked case hides the lock icon and shows only the price text,
     * formatted from the rice string with fee.fee; for example, fee 30 with status false shows
     * that string with 30 and no icon.
     */
    private void applyPayState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        lockTextView.setVisibility(View.GONE);
        lockTimeView.setVisibility(View.GONE);
        if (fee.status) {
            payView.setVisibility(View.GONE);
            lockImage.setVisibility(View.VISIBLE);
            lockImage.setImageResource(R.drawable.episode_item_unlock);
        } else {
            payView.setVisibility(View.VISIBLE);
            lockImage.setVisibility(View.GONE);
            payView.setText(itemView.getContext().getResources().getString(R.string.rice, fee.fee));
        }
    }

    /**
     * The lock-time text is shown and set from detail_unlock_text with unlockDay before the
     * branch, so it appears whether or not status is true; only the icon differs.
     */
    private void applyLockTimeState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        lockTextView.setVisibility(View.GONE);
        payView.setVisibility(View.GONE);
        lockTimeView.setVisibility(View.VISIBLE);
        lockImage.setVisibility(View.VISIBLE);
        lockTimeView.setText(itemView.getContext().getResources().getString(R.string.detail_unlock_text, fee.unlockDay));
        if (fee.status) {
            lockImage.setImageResource(R.drawable.episode_item_unlock);
        } else {
            lockImage.setImageResource(R.drawable.episode_item_lock);
            lockTimeView.setText(itemView.getContext().getResources().getString(R.string.detail_unlock_text, fee.unlockDay));
        }
    }

    /**
     * In the locked case, feeVipType 1 picks the read-VIP icon and vip_read label, and any other
     * value picks the video-VIP icon and vip_video label.
     */
    private void applyVipReadState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        payView.setVisibility(View.GONE);
        lockTimeView.setVisibility(View.GONE);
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
     * Shows the lock-time text with unlockDay in both branches, and when locked adds
     * lock_vip_first_hint filled with the VIP label from AppUtils.getVipLabel.
     */
    private void applyVipFirstHintState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        payView.setVisibility(View.GONE);
        lockTimeView.setVisibility(View.VISIBLE);
        lockImage.setVisibility(View.VISIBLE);
        lockTimeView.setText(itemView.getContext().getResources().getString(R.string.detail_unlock_text, fee.unlockDay));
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
     * Same shape as the first-hint state but without the lock-time text, and the locked label uses
     * lock_vip_free_hint; unlike the detail row, no price is shown here.
     */
    private void applyVipFreeHintState(ComicDetailEpisodesResult.ComicEpisode.FeeInformation fee) {
        payView.setVisibility(View.GONE);
        lockTimeView.setVisibility(View.GONE);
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
            lockTextView.setText(itemView.getContext().getResources().getString(R.string.lock_vip_free_hint, vipText));
        }
    }

    /**
     * The int goes straight to AppUtils.formatDate, which defines its unit and output.
     */
    public void setDate(int time) {
        dateView.setText(AppUtils.formatDate(time));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * A null fee hides all fee views; feeType 1, 2, 3, 4, 5 and 7 each map to one state. Any other
     * value leaves the fee views untouched, so a recycled row keeps the previous episode's fee
     * display.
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
                    applyLockTimeState(fee);
                    break;
                case 3:
                    applyVipReadState(fee);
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
     * Both branches set a color, so a recycled row never keeps the previous title color.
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
     * Passing null for the other three sides means this call also clears any left, top or bottom
     * drawable.
     */
    public void setTitleUnlockIconVisible(boolean unlock) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, unlock ? titleDrawable : null, null);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden marker takes no space in the row.
     */
    public void setNewVisible(boolean show) {
        newView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
