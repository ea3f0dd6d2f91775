/*
 * Binds the activity entries of a comic's detail page: a read-coupon entry and a reward-to-update
 * entry, each shown only when the comic detail calls for it. Binding sets each entry's visibility,
 * stores the comic detail in the view's tag and makes the holder its click listener. A click is
 * routed by view id: the coupon entry opens a web page for the comic when a session token exists
 * and asks the detail screen for login otherwise, while the reward entry opens the reward screen
 * for the comic. The click handlers cast the row's context to the detail activities, so these rows
 * must live inside such an activity.
 */
package app.detail.binder;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.activity.RewardActivity;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.logics.WebViewLauncher;
import com.sysato.comic.models.ComicDetailResult.ComicDetail;
import com.sysato.comic.models.UserSession;

import app.config.ErrorCodes;
import app.comic.detail.item.ComicDetailBasicItem;
import com.drakeet.multitype.ItemViewBinder;

/**
 * 漫画活动领取数据项绑定给漫画活动领取视图.
 */
public class DetailActivityBinder extends ItemViewBinder<ComicDetailBasicItem,
        DetailActivityBinder.DetailActivityHolder> {

    @Override
    public void onBindViewHolder(@NonNull DetailActivityHolder holder,
            @NonNull ComicDetailBasicItem item) {
        ComicDetail detail = item.detail;
        // The two entries are bound independently; either, both or neither may be visible.
        holder.bindCoupon(detail);
        //bind reward to update prompt
        holder.bindUpdatePrompt(detail);
    }

    @NonNull
    @Override
    public DetailActivityHolder onCreateViewHolder(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.fragment_detail_cartoon_activity_item,
                        parent, false);
        return new DetailActivityHolder(view);
    }

    class DetailActivityHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        /**
         * activities
         */
        private ConstraintLayout readCoupon;
        //reward to update
        private ConstraintLayout rewardToUpdate;
        private TextView rewardToUpdatePrompt;

        public DetailActivityHolder(@NonNull View itemView) {
            super(itemView);
            /**
             * activities
             */
            readCoupon = (ConstraintLayout)
                    itemView.findViewById(R.id.detail_activity_read_coupon);

            rewardToUpdate = (ConstraintLayout)
                    itemView.findViewById(R.id.detail_activity_reward_to_update);

            rewardToUpdatePrompt = (TextView)
                    itemView.findViewById(R.id.detail_activity_reward_to_update_prompt);
        }

        /**
         * activities
         */
        public void bindCoupon(ComicDetail detail) {
            // The tag set here is read back in onClick, so a click always works with the detail of
            // the latest bind.
            if (detail.isCouponEnabled()) {
                readCoupon.setVisibility(View.VISIBLE);
                readCoupon.setTag(detail);
                readCoupon.setOnClickListener(this);
            } else {
                readCoupon.setVisibility(View.GONE);
            }
        }

        public void bindUpdatePrompt(ComicDetail detail) {
            // An empty or null prompt hides the whole entry rather than showing a blank line.
            if (!TextUtils.isEmpty(detail.rewardPrompt)) {
                rewardToUpdate.setVisibility(View.VISIBLE);
                rewardToUpdatePrompt.setText(detail.rewardPrompt);
                rewardToUpdate.setTag(detail);
                rewardToUpdate.setOnClickListener(this);
            } else {
                rewardToUpdate.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // One listener serves both entries, so the view id decides which action runs.
            if (v.getId() == R.id.detail_activity_read_coupon) {
                ComicDetail detail = (ComicDetail) v.getTag();
                if (UserSession.hasAccessToken()) {
                    String url = ErrorCodes.getReadCouponUrl();
                    // The comic id is appended as the only query parameter; for example, id 42
                    // gives the coupon URL followed by "?cartoon_id=42".
                    url = url + "?cartoon_id=" + detail.comicId;
                    WebViewLauncher.openWebView((ComicBaseActivity) itemView.getContext(), url);
                } else {
                    ((DetailActivity) itemView.getContext()).requestLogin();
                }
            } else if (v.getId() == R.id.detail_activity_reward_to_update) {
                ComicDetail detail = (ComicDetail) v.getTag();
                Activity activity = (ComicBaseActivity) itemView.getContext();
                // Only a DetailActivity host opens the reward screen; any other host ignores the
                // click.
                if (activity instanceof DetailActivity) {
                    Intent intent = new Intent();
                    intent.setClass(activity, RewardActivity.class);
                    // The reward screen receives the comic id under the "detail_id" extra.
                    intent.putExtra("detail_id", detail.comicId);
                    activity.startActivity(intent);
                    // The slide animation replaces the default transition and has to be requested
                    // right after startActivity to apply to it.
                    activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        }
    }
}
