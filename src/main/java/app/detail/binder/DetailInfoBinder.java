/*
 * Binds the summary block of the comic detail page: the description with one highlighted hashtag,
 * genre tags, an optional cover, title, author and popularity line, and a tab bar with like,
 * reward, favorite and share counts. A full bind fills every view from the item's comic detail; a
 * bind with a payload refreshes only the favorite icon, or the like icon and count. Tab bar click
 * listeners come from the binder's setters and are attached when each holder is created, so they
 * must be set before the list creates its first row. All counts are formatted through
 * AppUtils.formatPopularity with the binder's context.
 */
package app.detail.binder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sysato.comic.layouts.detail.DetailInfoTagView;
import com.sysato.comic.models.ComicDetailResult.ComicDetail;
import com.sysato.comic.logics.FavoriteManager;

import app.selection.AppUtils;
import app.comic.detail.item.ComicDetailSummaryItem;
import com.drakeet.multitype.ItemViewBinder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 漫画数据项绑定器，负责绑定漫画描述，相关图标漫画等点赞，打赏，收藏.
 */
public class DetailInfoBinder extends ItemViewBinder<ComicDetailSummaryItem,
        DetailInfoBinder.DetailInfoHolder> {

    /**
     * Used for resources, the highlight color, number formatting and the favorite lookup.
     */
    private Context context;
    /**
     * These listeners are read only in the holder constructor; a setter called after a holder
     * exists does not reach that holder.
     */
    private View.OnClickListener shareClickListener;
    private View.OnClickListener rewardClickListener;
    private View.OnClickListener favoriteClickListener;
    private View.OnClickListener likeClickListener;

    public DetailInfoBinder(Context context) {
        this.context = context;
    }

    public void setLikeClickListener(View.OnClickListener likeClickListener) {
        this.likeClickListener = likeClickListener;
    }

    public void setRewardClickListener(View.OnClickListener rewardClickListener) {
        this.rewardClickListener = rewardClickListener;
    }

    public void setFavoriteClickListener(View.OnClickListener favoriteClickListener) {
        this.favoriteClickListener = favoriteClickListener;
    }

    public void setShareClickListener(View.OnClickListener shareClickListener) {
        this.shareClickListener = shareClickListener;
    }


    @Override
    public void onBindViewHolder(@NonNull DetailInfoHolder holder, @NonNull ComicDetailSummaryItem item) {
        ComicDetail detail = item.detail;
        //bind description
        if (!TextUtils.isEmpty(detail.description)) {
            // Line breaks are stripped first, so the description shows as one paragraph and the
            // hashtag indexes refer to the stripped text.
            String des = detail.description.replaceAll("\r|\n", "");
            int startHot = des.indexOf("#");
            // endHot is the index just past the second '#'; for "ab#tag#cd", startHot is 2 and
            // endHot is 7, so the span covers "#tag#". When no second '#' follows, indexOf returns
            // -1 and endHot becomes 0.
            int endHot = des.indexOf("#", startHot + 1) + 1;
            // With no '#' or only one, endHot ends up at or below startHot, so the text is shown
            // without color.
            if (startHot < 0 || endHot <= startHot) {
                holder.description.setText(des);
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(des);
                // Only the first pair of '#' marks gets the primary color; any later '#' marks
                // stay plain.
                sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),
                        startHot, endHot, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                holder.description.setText(sb);
            }
        } else {
            // Clearing the text keeps a reused row from showing the previous comic's description.
            holder.description.setText("");
        }
        //bind tag
        if (!TextUtils.isEmpty(detail.tagName)) {
            // Tags are separated by '/', so "action/romance" yields two tag titles.
            String[] tags = detail.tagName.split("/");
            holder.tagView.setVisibility(View.VISIBLE);
            holder.tagView.setTagTitles(tags);
        } else {
            holder.tagView.setVisibility(View.GONE);
        }

        // The cover, title, author and popularity views are shown only when isTypeTwo is true;
        // otherwise all four are hidden together.
        if (detail.isTypeTwo()) {
            holder.cover.setVisibility(View.VISIBLE);
            holder.cover.setImageURI(detail.imgUrl);

            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(detail.title);

            holder.author.setVisibility(View.VISIBLE);
            holder.author.setText(detail.author);

            holder.popularity.setVisibility(View.VISIBLE);
            holder.popularity.setText(AppUtils.formatPopularity(context, detail.watchCount));
        } else {
            holder.cover.setVisibility(View.GONE);
            holder.name.setVisibility(View.GONE);
            holder.author.setVisibility(View.GONE);
            holder.popularity.setVisibility(View.GONE);
        }

        //bind data in tabLayout
        holder.favoriteIcon.setSelected(FavoriteManager.isFavorited(context, detail));
        // The like state comes from the detail itself, while the favorite state on the line above
        // is looked up through FavoriteManager.
        holder.likeIcon.setSelected(detail.isLike);

        holder.likeText.setText(AppUtils.formatPopularity(context, detail.likeCount));

        holder.favoriteText.setText(AppUtils.formatPopularity(context, detail.collectCount));

        holder.rewardText.setText(AppUtils.formatPopularity(context, detail.rewardRice));
    }

    /**
     * An empty payload list means a full rebind; otherwise only the first payload is compared
     * against two keys, and any other payload changes nothing here.
     */
    @Override
    public void onBindViewHolder(@NotNull DetailInfoHolder holder, ComicDetailSummaryItem
            item, @NotNull List<?> payloads) {
        super.onBindViewHolder(holder, item, payloads);
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, item);
        } else {
            // These keys must match the strings the caller passes when notifying the change; the
            // favorite key refreshes only the favorite icon.
            if (payloads.get(0).equals("payload_favorite_key")) {
                holder.favoriteIcon.setSelected(FavoriteManager.isFavorited(context, item.detail));
            } else if (payloads.get(0).equals("payload_like_key")) {
                // A like change refreshes both the icon and the count, because liking changes
                // likeCount.
                holder.likeIcon.setSelected(item.detail.isLike);
                holder.likeText.setText(AppUtils.formatPopularity(context, item.detail.likeCount));
            }
        }
    }

    @NonNull
    @Override
    public DetailInfoHolder onCreateViewHolder(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.fragment_detail_info_item,
                        parent, false);
        return new DetailInfoHolder(view);
    }

    /**
     * Holds every view of the summary row; the tab bar listeners are wired once, in the
     * constructor.
     */
    class DetailInfoHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView cover;
        private TextView name;
        private TextView author;
        private TextView description;
        private ImageView expandIcon;
        private DetailInfoTagView tagView;
        private TextView popularity;
        //data in tabLayout
        private TextView likeText;
        private TextView rewardText;
        private TextView favoriteText;
        private ImageView likeIcon;
        private ImageView favoriteIcon;
        private RelativeLayout likeLayout;
        private RelativeLayout rewardLayout;
        private RelativeLayout favoriteLayout;
        private RelativeLayout shareLayout;

        public DetailInfoHolder(@NonNull View itemView) {
            super(itemView);
            //封面
            cover = (SimpleDraweeView) itemView.findViewById(R.id.iv_cover);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            author = (TextView) itemView.findViewById(R.id.tv_author);
            //描述
            description = (TextView) itemView.findViewById(R.id.detail_info);
            expandIcon = (ImageView) itemView.findViewById(R.id.detail_info_expand);
            //tag
            tagView = (DetailInfoTagView) itemView.findViewById(R.id.detail_info_tag_view);
            popularity = (TextView) itemView.findViewById(R.id.detail_info_popularity_num);
            //tab
            favoriteText = (TextView) itemView.findViewById(R.id.tv_tab_item_favorite);
            likeText = (TextView) itemView.findViewById(R.id.tv_tab_item_like);
            likeIcon = (ImageView) itemView.findViewById(R.id.iv_tab_item_like);
            likeLayout = (RelativeLayout) itemView.findViewById(R.id.rl_tab_like);
            // If likeClickListener is still null at this point, the like tab has no click handler
            // for this holder's whole lifetime; the same holds for the other three tabs.
            likeLayout.setOnClickListener(likeClickListener);
            rewardLayout = (RelativeLayout) itemView.findViewById(R.id.rl_tab_reward);
            rewardLayout.setOnClickListener(rewardClickListener);
            favoriteIcon = (ImageView) itemView.findViewById(R.id.iv_tab_item_favorite);
            favoriteLayout = (RelativeLayout) itemView.findViewById(R.id.rl_tab_favorite);
            favoriteLayout.setOnClickListener(favoriteClickListener);
            shareLayout = (RelativeLayout) itemView.findViewById(R.id.rl_tab_share);
            shareLayout.setOnClickListener(shareClickListener);
            rewardText = (TextView) itemView.findViewById(R.id.tv_tab_item_reward);
            //expand 描述
            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Raising the limit to 100 lines expands the description, and the expand icon
                    // is hidden; nothing in this class collapses it again.
                    description.setMaxLines(100);
                    expandIcon.setVisibility(View.GONE);
                }
            });
        }
    }
}
