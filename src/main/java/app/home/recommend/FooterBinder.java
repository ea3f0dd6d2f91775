/*
 * Binds the chapter footer: like, reward and share tabs, previous and next buttons, and a caption
 * line. A full bind fills the like icon and count, the reward total and the caption from
 * FooterItem. A bind whose payload is "like_payload" refreshes only the like state. All five click
 * listeners are copied into the views when a holder is created, so their setters must run before
 * the list creates footer rows; later calls do not reach existing rows.
 */
package app.home.recommend;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.selection.AppUtils;

import com.blankj.utilcode.util.StringUtils;
import com.book.fiction.R;

import com.drakeet.multitype.ItemViewBinder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FooterBinder extends ItemViewBinder<FooterItem, FooterBinder.FooterViewHolder> {

    private View.OnClickListener likeClickListener;
    private View.OnClickListener rewardClickListener;
    private View.OnClickListener shareClickListener;
    private View.OnClickListener preClickListener;
    private View.OnClickListener nextClickListener;

    public void setPreClickListener(View.OnClickListener preClickListener) {
        this.preClickListener = preClickListener;
    }

    public void setLikeClickListener(View.OnClickListener likeClickListener) {
        this.likeClickListener = likeClickListener;
    }

    public void setRewardClickListener(View.OnClickListener rewardClickListener) {
        this.rewardClickListener = rewardClickListener;
    }

    public void setShareClickListener(View.OnClickListener shareClickListener) {
        this.shareClickListener = shareClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull FooterViewHolder holder, @NonNull FooterItem item) {
        holder.bindFooter(item);
    }

    @Override
    public void onBindViewHolder(@NotNull FooterViewHolder holder, FooterItem item, @NotNull List<?> payloads) {
        super.onBindViewHolder(holder, item, payloads);

        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
        } else {
            // Only the first payload is inspected, and only the exact string "like_payload"
            // triggers bindLikeState.
            if (payloads.get(0).equals("like_payload")) {
                holder.bindLikeState(item);
            }
        }
    }

    @NonNull
    @Override
    public FooterViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Inflated with attachToRoot false, so RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_read_comic_item_footer_control_view,
                        parent, false);

        return new FooterViewHolder(itemView);
    }

    public void setNextClickListener(View.OnClickListener nextClickListener) {
        this.nextClickListener = nextClickListener;
    }


    class FooterViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout likeTab;
        public RelativeLayout rewardTab;
        public RelativeLayout shareTab;
        public ImageView likeIcon;
        public TextView likeText;
        public TextView rewardText;
        public TextView wordText;

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);

            likeTab = itemView.findViewById(R.id.rl_tab_like);
            rewardTab = itemView.findViewById(R.id.rl_tab_reward);
            shareTab = itemView.findViewById(R.id.rl_tab_share);
            likeIcon = itemView.findViewById(R.id.iv_tab_item_like);
            likeText = itemView.findViewById(R.id.tv_tab_item_like);
            rewardText = itemView.findViewById(R.id.tv_tab_item_reward);
            wordText = itemView.findViewById(R.id.tv_word);
            // These are the binder's listener values at this moment; a null value leaves that tab
            // without a click handler.
            likeTab.setOnClickListener(likeClickListener);
            rewardTab.setOnClickListener(rewardClickListener);
            shareTab.setOnClickListener(shareClickListener);
            View preTab = itemView.findViewById(R.id.rl_pre);
            View nextTab = itemView.findViewById(R.id.rl_next);
            preTab.setOnClickListener(preClickListener);
            nextTab.setOnClickListener(nextClickListener);
        }

        /**
         * When a field is null, its views keep whatever the last bind set, which on a recycled
         * holder may be another episode's values.
         */
        public void bindFooter(FooterItem item) {
            if (item.episode != null) {
                likeIcon.setImageResource(item.episode.likeStatus ? R.drawable.ic_like_press : R.drawable.read_footer_like_selector);
                likeText.setText(AppUtils.formatPopularity(itemView.getContext(), item.episode.likeCount));
            }

            if (item.detail != null) {
                rewardText.setText(AppUtils.formatPopularity(itemView.getContext(), item.detail.rewardRice));
            }

            // Falls back to the fixed slogan string when there is no episode or its word is null
            // or empty; TextUtils.isEmpty covers both cases.
            if (item.episode != null && !TextUtils.isEmpty(item.episode.word)) {
                wordText.setText(item.episode.word);
            } else {
                wordText.setText(StringUtils.getString(R.string.read_footer_slogan_text));
            }
        }

        /**
         * Repeats the like icon and count logic of bindFooter, so a payload bind can refresh the
         * like state without touching the reward or caption text.
         */
        public void bindLikeState(FooterItem item) {
            if (item.episode != null) {
                likeIcon.setImageResource(item.episode.likeStatus ? R.drawable.ic_like_press : R.drawable.read_footer_like_selector);
                likeText.setText(AppUtils.formatPopularity(itemView.getContext(), item.episode.likeCount));
            }
        }
    }
}
