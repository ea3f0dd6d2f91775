/*
 * Binds episode comments into comment rows. Each bind resets every view from the comment and
 * stores the comment as the tag of the like-count and comment-count views, so their click
 * listeners know which comment was tapped. Taps on the like count go to a listener the host
 * supplies through setReplyClickListener, while taps on the comment count open the comment detail
 * screen.
 */
package app.comic.comment.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.book.fiction.R;
import com.sysato.comic.activity.EpisodeCommentDetailActivity;
import com.sysato.comic.activity.ReadActivity;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.CommentViewHolder;
import com.sysato.comic.models.ApiEpisodeCommentResult.ApiEpisodeComment;

import app.selection.AppUtils;

import com.drakeet.multitype.ItemViewBinder;

public class CommentListAdapter extends ItemViewBinder<ApiEpisodeComment, BaseViewHolder> {

    /**
     * Null until setReplyClickListener is called. Rows bound earlier keep the listener they got at
     * bind time, so it should be set before items are bound.
     */
    private View.OnClickListener replyClickListener;
    private View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The detail screen is started for a result through ReadActivity, so on any other
            // context the tap does nothing instead of failing the cast.
            if (!(v.getContext() instanceof ReadActivity)) {
                return;
            }

            // The tag is the comment set by bindCommentItem. The detail screen gets only its id,
            // and its result returns with request code 1000.
            ApiEpisodeComment apiEpisodeComment = (ApiEpisodeComment) v.getTag();
            Intent intent = new Intent();
            intent.setClass(v.getContext(), EpisodeCommentDetailActivity.class);
            intent.putExtra("intent_extra_first_param", apiEpisodeComment.id);
            ((ReadActivity)v.getContext()).startActivityForResult(intent, 1000);

        }
    };

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder baseVH, @NonNull ApiEpisodeComment item) {
        // The cast holds because onCreateViewHolder() always creates a CommentViewHolder.
        bindCommentItem((CommentViewHolder) baseVH, item);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_episode_comment_list_item, parent, false);
        return new CommentViewHolder(view);
    }

    /**
     * Every property is set in both branches because holders are recycled; skipping the else side
     * would leave icons or colors from an earlier comment.
     */
    public void bindCommentItem(CommentViewHolder  viewHolder, ApiEpisodeComment comment) {

        Context context = viewHolder.itemView.getContext();

        if (TextUtils.isEmpty(comment.imageUrl)) {
            viewHolder.cover.setImageResource(R.drawable.person_head_image_none);
        } else {
            viewHolder.cover.setImageURI(comment.imageUrl);
        }

        viewHolder.name.setText(comment.nickname);

        viewHolder.content.setText(comment.content);

        // Only type 1 gets the highlight color; 0 and any unknown value use the normal black.
        if (comment.type == 0) {
            viewHolder.content.setTextColor(ColorUtils.getColor(R.color.black_text_color));
        } else if (comment.type == 1) {
            viewHolder.content.setTextColor(ColorUtils.getColor(R.color.detail_unlock_text_color));
        } else {
            viewHolder.content.setTextColor(ColorUtils.getColor(R.color.black_text_color));
        }

        viewHolder.level.setText(StringUtils.getString(R.string.person_lv_text,comment.level));

        if (comment.isSpecialType()) {
            viewHolder.name.setTextColor(context.getResources().getColor(R.color.text_light_green_color));

            viewHolder.authorIcon.setVisibility(View.VISIBLE);
        } else {

            viewHolder.authorIcon.setVisibility(View.GONE);

            viewHolder.name.setTextColor(context.getResources().getColor(R.color.text_cyan_color));
        }

        if (comment.isVipUser()) {
            viewHolder.vipIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.vipIcon.setVisibility(View.GONE);
        }
        if (comment.isAvVipUser()) {
            viewHolder.avVipIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.avVipIcon.setVisibility(View.GONE);
        }

        viewHolder.likeCount.setText(AppUtils.formatPopularity(context, comment.likeCount));

        // Highlighted only when liked and the count is above zero, so a liked comment with a count
        // of 0 stays grey.
        if (comment.isLiked() && comment.likeCount > 0) {
            viewHolder.likeCount.setSelected(true);
            viewHolder.likeCount.setTextColor(context.getResources().getColor(R.color.green_text_color));
        } else {
            viewHolder.likeCount.setSelected(false);
            viewHolder.likeCount.setTextColor(context.getResources().getColor(R.color.category_item_gray_text_color));
        }

        // Tags must be set on each bind so the shared listeners read the current comment, not the
        // one the holder showed before.
        viewHolder.likeCount.setTag(comment);
        viewHolder.likeCount.setOnClickListener(replyClickListener);

        viewHolder.createTime.setText(AppUtils.formatTimeAgo(context, comment.createdAt));


        viewHolder.commentCount.setText(AppUtils.formatPopularity(context, comment.commentCount));
        viewHolder.commentCount.setTag(comment);
        viewHolder.commentCount.setOnClickListener(detailClickListener);

    }

    public void setReplyClickListener(View.OnClickListener replyClickListener){
        this.replyClickListener = replyClickListener;
    }
}
