/*
 * Feeds a StateListAdapter with a single view type: one code-built CartoonGridItemView per "also
 * likes" cartoon. setRecommends stores the list and calls setState(0), and getContentCount then
 * reports the list's size. Each grid holder binds a cartoon, tags its view with it and listens for
 * clicks. A click reads the cartoon back from the tag. In a DetailActivity or a PlayerActivity, it
 * builds a URL for the cartoon, opens it, sends an event and reports the click against the detail
 * held since construction.
 */
package app.detail.binder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.player.PlayerActivity;
import com.sysato.comic.layouts.category.CartoonGridItemView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.logics.EventSender;
import com.sysato.comic.models.ApiCartooncontentAlsoLikesResult;
import com.sysato.comic.models.ComicDetailResult;
import app.adapter.StateListAdapter;
import analytics.AnalyticsUtil;
import analytics.LogDispatcher;

import java.util.List;

/**
 * Grid adapter for the "also likes" cartoons. Clicks open the chosen cartoon and report a detail
 * recommend click from the current detail to it.
 */
public class RecommendAdapter extends StateListAdapter {

    private ComicDetailResult.ComicDetail detail;
    /**
     * Held as passed to setRecommends, and null until then.
     */
    private List<ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult> recommends;

    public RecommendAdapter(final Context context, final ComicDetailResult.ComicDetail detail) {
        super(context);
        this.detail = detail;
        // detail is fixed here. Every recommend click reports this comic as the source, whatever
        // list is set later.
        setUseStateViewType(false);
    }

    @Override
    protected int getContentCount() {
        // A null list counts as empty, so the grid shows no cells before setRecommends.
        return recommends == null ? 0 : recommends.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Every position reports type 0, so the create and bind methods below take their grid
        // branch whenever RecyclerView calls them.
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final BaseViewHolder holder, final int position) {
        final int type = getItemViewType(position);
        if (type == 0) {
            final ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult result = recommends.get(position);
            final GridItemHolder gridItemHolder = (GridItemHolder) holder;
            gridItemHolder.bind(result);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        if (viewType == 0) {
            // The view is built in code from the adapter's context instead of being inflated from
            // parent; parent is used only on the superclass path.
            final CartoonGridItemView view = new CartoonGridItemView(context);
            return new GridItemHolder(view);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    public void setRecommends(final List<ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult> recommends) {
        // The list is stored by plain assignment, so later changes to the caller's list show
        // through this adapter.
        this.recommends = recommends;
        setState(0);
    }

    class GridItemHolder extends BaseViewHolder implements View.OnClickListener {

        private CartoonGridItemView gridItemView;

        public GridItemHolder(final View itemView) {
            super(itemView);
            gridItemView = (CartoonGridItemView) itemView;
        }

        /**
         * The tag and listener are reset on each bind, so a recycled holder reports the cartoon it
         * now shows.
         */
        public void bind(final ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult result) {
            gridItemView.setCover(result.imageUrl);
            gridItemView.setTitle(result.title);
            gridItemView.setMark(result.superscriptImage);
            gridItemView.resetLayout();
            gridItemView.setTag(result);
            gridItemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            final Object object = view.getTag();
            final Activity activity = (Activity) itemView.getContext();
            // A null tag, or any other activity, makes the click do nothing. The two branches run
            // the same steps, except that the player branch also logs the URL.
            if (object != null && activity instanceof DetailActivity) {
                final ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult cartoon = (ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult) object;
                final ComicBaseActivity detailActivity = (DetailActivity) activity;
                final String url = detailActivity.buildUrlByTypeNoEpisode(cartoon.id, cartoon.type, false);
                detailActivity.handleUrl(url);
                EventSender.sendEvent10(activity, cartoon.id);
                // The report pairs the source detail's type name and id with the clicked cartoon's
                // type name and id, and both type names come from AnalyticsUtil.getTypeName.
                LogDispatcher.reportDetailRecommendCartoon(activity, AnalyticsUtil.getTypeName(detail.type), detail.comicId, AnalyticsUtil.getTypeName(cartoon.type), cartoon.id);

            } else if (object != null && activity instanceof PlayerActivity) {
                final ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult cartoon = (ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult) object;
                final ComicBaseActivity playerActivity = (PlayerActivity) activity;
                final String url = playerActivity.buildUrlByTypeNoEpisode(cartoon.id, cartoon.type, false);
                com.orhanobut.logger.Logger.d(url);
                playerActivity.handleUrl(url);
                EventSender.sendEvent10(activity, cartoon.id);
                LogDispatcher.reportDetailRecommendCartoon(activity, AnalyticsUtil.getTypeName(detail.type), detail.comicId, AnalyticsUtil.getTypeName(cartoon.type), cartoon.id);
            }
        }
    }
}
