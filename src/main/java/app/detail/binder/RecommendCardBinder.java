/*
 * Binds one recommended-comic card in a horizontal strip. Each card is sized so three and a half
 * fit across the narrower screen side, and it shows a cover, a title, an optional view count and
 * an optional colored corner label. A tap opens the card's action URL if it has one, or else a URL
 * built from the card's id and type, and then reports the click against the comic being viewed.
 * The report sent depends on the reward type stored by setDetail, and the read-page report also
 * carries the position from setPosition. These values live on the binder and are shared by all its
 * cards, so they must be set before taps are to be reported.
 */
package app.detail.binder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ScreenUtils;
import com.book.fiction.R;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.models.ApiCartoonsRecommendResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.view.SimpleDraweeViewWithShadow;

import app.selection.AppUtils;
import analytics.AnalyticsUtil;
import analytics.LogDispatcher;
import com.drakeet.multitype.ItemViewBinder;

public class RecommendCardBinder extends ItemViewBinder<ApiCartoonsRecommendResult.ApiCartoonsRecommend,
        RecommendCardBinder.RecommendCardHolder> {
    private static final String TAG = ComicLog.tagFor(RecommendCardBinder.class);
    /**
     * The comic being viewed; while it is null, taps still navigate but no report is sent.
     */
    private ComicDetailResult.ComicDetail detail;
    /**
     * 0 sends the detail-page report and 1 the read-page report; any other value sends none.
     */
    private int rewardType;
    private int position;
    private int itemWidth;

    public RecommendCardBinder(Context context) {
        // the smaller of the two screen dimensions
        int width = ScreenUtils.getScreenWidth() > ScreenUtils.getScreenHeight() ? ScreenUtils.getScreenHeight() : ScreenUtils.getScreenWidth();
        // The cast applies to the dimension before it is multiplied, so five whole-pixel gaps are
        // subtracted; a 12 px gap gives a space of 60.
        int space = (int) context.getResources().getDimension(R.dimen.padding_4_size) * 5;
        // Dividing by 3.5 leaves half a card showing at the edge; a 1080 px side with 60 px of
        // space gives (1080 - 60) / 3.5, about 291 px per card.
        itemWidth = (int) ((width - space) / 3.5);
    }

    @Override
    public void onBindViewHolder(@NonNull RecommendCardHolder holder, @NonNull ApiCartoonsRecommendResult.ApiCartoonsRecommend item) {
        holder.bindCard(item);

    }

    @NonNull
    @Override
    public RecommendCardHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cartoon_recommend_item_binder, parent, false);
        return new RecommendCardHolder(view);
    }


    /**
     * Stores the comic and report type used by every card's tap; it has to be called before taps
     * are expected to be reported.
     */
    public void setDetail(ComicDetailResult.ComicDetail detail, int rewardType) {
        this.detail = detail;
        this.rewardType = rewardType;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    class RecommendCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SimpleDraweeViewWithShadow cover;
        private TextView title;
        private TextView tagView;
        private TextView watch;

        public RecommendCardHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.home_item_cover_view);
            title = (TextView) itemView.findViewById(com.book.fiction.R.id.title);
            tagView = (TextView) itemView.findViewById(R.id.tag);
            watch = (TextView) itemView.findViewById(R.id.watch);
        }

        public void bindCard(ApiCartoonsRecommendResult.ApiCartoonsRecommend card) {
            ComicLog.logSilent(TAG, "setCartoonsRecommend: " + card.toString());
            // The width is forced on every bind, overriding whatever width the card layout
            // declares.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = itemWidth;
            itemView.setLayoutParams(params);
            // The card is stored as the tag so onClick can read back the bound item.
            itemView.setTag(card);
            itemView.setOnClickListener(this);
            cover.setImageURI(card.imgUrl);
            title.setText(card.title);
            // A count of zero or less hides the view-count line.
            if (card.watchCount > 0) {
                watch.setVisibility(View.VISIBLE);
                watch.setText(AppUtils.formatPopularity(itemView.getContext(), card.watchCount));
            } else {
                watch.setVisibility(View.GONE);
            }

            ApiCartoonsRecommendResult.ApiCartoonsRecommend.Subscript subscript = card.subscript;
            if (subscript != null) {
                // A label needs both text and a color; if either is missing, it is hidden.
                if (!TextUtils.isEmpty(subscript.text) && !TextUtils.isEmpty(card.subscript.color)) {
                    tagView.setVisibility(View.VISIBLE);
                    tagView.setText(card.subscript.text);
                    try {
                        int color = Color.parseColor(card.subscript.color);
                        // The label's background must be a GradientDrawable for its color to be
                        // set.
                        GradientDrawable drawable = ((GradientDrawable) tagView.getBackground());
                        drawable.setColor(color);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "setCartoonsRecommend: " + e.getMessage() + " | parseColorException = " + card.subscript.color);
                        tagView.setVisibility(View.GONE);
                    }
                } else {
                    tagView.setVisibility(View.GONE);
                }
            } else {
                tagView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            ApiCartoonsRecommendResult.ApiCartoonsRecommend card = (ApiCartoonsRecommendResult.ApiCartoonsRecommend) v.getTag();
            // Navigation and reporting happen only when the card sits in a ComicBaseActivity; any
            // other host ignores the tap.
            if (itemView.getContext() instanceof ComicBaseActivity) {
                // A non-empty action URL takes priority; otherwise the target URL comes from
                // buildUrlByTypeNoEpisode using the card's id and type.
                if (!TextUtils.isEmpty(card.actionUrl)) {
                    ((ComicBaseActivity) itemView.getContext()).handleUrl(card.actionUrl);
                    if (detail != null) {
                        switch (rewardType) {
                            case 0:
                                // For action-URL cards the target's type and id are not used, so
                                // the report sends type -1 and id -1.
                                LogDispatcher.reportDetailGuessLike(itemView.getContext()
                                        , AnalyticsUtil.getTypeName(detail.type)
                                        , detail.comicId, AnalyticsUtil.getTypeName(-1), -1);
                                break;
                            case 1:
                                LogDispatcher.reportReadGuessLike(itemView.getContext()
                                        , AnalyticsUtil.getTypeName(detail.type)
                                        , detail.comicId, position, AnalyticsUtil.getTypeName(-1), -1);
                                break;
                        }
                    }
                } else {
                    ((ComicBaseActivity) itemView.getContext()).handleUrl(((ComicBaseActivity) itemView.getContext()).buildUrlByTypeNoEpisode(card.id, card.type, true));
                    if (detail != null) {
                        switch (rewardType) {
                            case 0:
                                LogDispatcher.reportDetailGuessLike(itemView.getContext()
                                        , AnalyticsUtil.getTypeName(detail.type)
                                        , detail.comicId, AnalyticsUtil.getTypeName(card.type), card.id);
                                break;
                            case 1:
                                // The read-page report also includes the position stored on the
                                // binder.
                                LogDispatcher.reportReadGuessLike(itemView.getContext()
                                        , AnalyticsUtil.getTypeName(detail.type)
                                        , detail.comicId, position, AnalyticsUtil.getTypeName(card.type), card.id);
                                break;
                        }
                    }
                }
            }
        }
    }
}
