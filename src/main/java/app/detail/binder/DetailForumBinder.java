/*
 * Shows one forum post in the comic detail list: author avatar, name, relative time, title,
 * summary, up to three images and two tappable targets. The outer binder inflates the row and
 * passes each item to ForumHolder. ForumHolder looks up its views once in the constructor and
 * fills them on every bind. A tap on the post body or on the more button sends a link-track
 * request through HttpApi, then hands a URL to the hosting DetailActivity, using the post and
 * comic detail captured at bind time.
 */
package app.detail.binder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.detail.view.SquareImageView;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiDetailForumResult;
import com.sysato.comic.models.ComicDetailResult;
import app.comic.detail.item.ComicDetailForumItem;
import app.image.ImageLoader;
import app.selection.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class DetailForumBinder extends com.drakeet.multitype.ItemViewBinder<ComicDetailForumItem, DetailForumBinder.ForumHolder> {

    @Override
    public void onBindViewHolder(@NonNull final ForumHolder holder, @NonNull final ComicDetailForumItem item) {
        holder.bind(item);
    }

    @NonNull
    @Override
    public ForumHolder onCreateViewHolder(@NonNull final LayoutInflater layoutInflater, @NonNull final ViewGroup viewGroup) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_detail_forum_item, viewGroup, false);
        return new ForumHolder(view);
    }

    /**
     * Caches every view of the row, so bind only sets content and visibility.
     */
    class ForumHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private CircleImageView icon;
        private TextView nameView;
        private TextView timeView;
        private TextView titleView;
        private TextView summaryView;
        private SquareImageView firstImage;
        private SquareImageView secondImage;
        private SquareImageView thirdImage;
        private TextView moreButton;

        public ForumHolder(@NonNull final View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.detail_forum_item);
            icon = (CircleImageView) itemView.findViewById(R.id.detail_forum_icon);
            nameView = (TextView) itemView.findViewById(R.id.detail_forum_name);
            timeView = (TextView) itemView.findViewById(R.id.detail_forum_time);
            titleView = (TextView) itemView.findViewById(R.id.detail_forum_title);
            summaryView = (TextView) itemView.findViewById(R.id.detail_forum_summary);
            firstImage = (SquareImageView) itemView.findViewById(R.id.detail_forum_image_first);
            secondImage = (SquareImageView) itemView.findViewById(R.id.detail_forum_image_second);
            thirdImage = (SquareImageView) itemView.findViewById(R.id.detail_forum_image_third);
            moreButton = (TextView) itemView.findViewById(R.id.detail_forum_more_button);
        }

        public void bind(final ComicDetailForumItem item) {

            final ApiDetailForumResult.DetailForumResult post = item.forum;

            ImageLoader.display(post.userImageUrl,icon, R.drawable.forum_default_icon);
            nameView.setText(post.nickname);
            // The time is not shown raw; it goes through AppUtils.formatTimeAgo with this view's
            // context.
            timeView.setText(AppUtils.formatTimeAgo(itemView.getContext(),post.createdAt));
            titleView.setText(post.title);
            summaryView.setText(post.intro);

            // The visibility of all three image views is set on every path, so a recycled row
            // never shows images from a previous post, and images past the third are ignored. For
            // example, two images make the first and second views visible and loaded and hide the
            // third. An empty array hides all three at the first check, and the later checks hide
            // the second and third again.
            if (post.images != null) {
                if (post.images.length > 0) {
                    firstImage.setVisibility(View.VISIBLE);
                    ImageLoader.display(post.images[0], firstImage, -1);
                } else {
                    firstImage.setVisibility(View.GONE);
                    secondImage.setVisibility(View.GONE);
                    thirdImage.setVisibility(View.GONE);
                }
                if (post.images.length > 1) {
                    secondImage.setVisibility(View.VISIBLE);
                    ImageLoader.display(post.images[1], secondImage, -1);
                } else {
                    secondImage.setVisibility(View.GONE);
                    thirdImage.setVisibility(View.GONE);
                }
                if (post.images.length > 2) {
                    thirdImage.setVisibility(View.VISIBLE);
                    ImageLoader.display(post.images[2], thirdImage, -1);
                } else {
                    thirdImage.setVisibility(View.GONE);
                }
            } else {
                // A null images array hides all three views, the same as an empty one.
                firstImage.setVisibility(View.GONE);
                secondImage.setVisibility(View.GONE);
                thirdImage.setVisibility(View.GONE);
            }

            // The listeners are created again on each bind. They capture this item's post and
            // comicDetail, so a recycled holder acts on the post it currently shows.
            final ComicDetailResult.ComicDetail comicDetail = item.detail;
            // Tapping the body tracks the link and opens post.url in the detail activity, with the
            // track call sent before the URL is handled.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Context context = itemView.getContext();
                    // Outside a DetailActivity, neither the track call nor handleUrl runs.
                    final Activity activity = (Activity)context;
                    if (activity instanceof DetailActivity) {
                        HttpApi.postLinkTrack(activity, 15, comicDetail.comicId, post.url, 4, null);
                        ((DetailActivity)activity).handleUrl(post.url);
                    }
                }
            });
            // Follows the same flow as the body tap but uses post.moreUrl for both tracking and
            // navigation. The other track arguments are unchanged, so the two taps differ only in
            // the URL.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Context context = itemView.getContext();
                    final Activity activity = (Activity)context;
                    if (activity instanceof DetailActivity) {
                        HttpApi.postLinkTrack(activity, 15, comicDetail.comicId, post.moreUrl, 4, null);
                        ((DetailActivity)activity).handleUrl(post.moreUrl);
                    }
                }
            });
        }
    }

}
