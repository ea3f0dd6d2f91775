/*
 * Shows a feed of TidingItem entries of one type for the signed-in user, ending in a row that
 * shows loading, an error or an empty message. The first page comes from HttpApi.fetchMaxIdTiding
 * and later pages from loadMoreMaxIdTiding; both send the session's user id and token and answer
 * on eventBus. onTrendEvent accepts only results whose code is TIDING_LIST and whose extras type
 * matches this fragment. TidingAdapter derives its row count and every row's view type from the
 * items list, hasMore and showError, so each change to them is followed by notifyDataSetChanged.
 * Tapping a feed row hands the item's url to the hosting ComicBaseActivity.
 */
package com.sysato.comic.apps.fragments.trends;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.fragments.BaseFragment;
import com.sysato.comic.layouts.feed.AwardFeedView;
import com.sysato.comic.layouts.feed.PictureFeedView;
import com.sysato.comic.layouts.feed.PkFeedView;
import com.sysato.comic.layouts.feed.PostFeedView;
import com.sysato.comic.layouts.feed.ScoreFeedView;
import com.sysato.comic.layouts.feed.TextFeedView;
import com.sysato.comic.layouts.feed.UserFeedAwardView;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.trend.TidingItem;
import com.sysato.community.view.LoadMoreScrollListener;
import com.sysato.kankan.item.ItemListLoading;
import com.sysato.kankan.item.TextListItem;
import com.bravovio.web.ListResult;
import com.bravovio.web.RequestError;

import app.config.ErrorCodes;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrendFragment extends BaseFragment {

    private RecyclerView listView;
    private TidingAdapter adapter;

    /**
     * Feed type from the arguments; it is sent with each request and used to pick out this
     * fragment's results.
     */
    private int type;
    /**
     * Replaced, not appended to, by each accepted result.
     */
    private List<TidingItem> items;

    /**
     * These two flags decide what the trailing row shows: onRequestError sets showError and clears
     * hasMore, and onTrendEvent clears showError.
     */
    private boolean showError = false;
    private boolean hasMore = true;

    /**
     * Fires on scrolling once onTrendEvent has attached it; after hasMore goes false, further
     * calls do nothing.
     */
    private LoadMoreScrollListener loadMoreListener = new LoadMoreScrollListener() {
        @Override
        public void onLoadMore() {
            if (!hasMore) {
                return;
            }
            loadNextPage();
        }
    };

    private void loadFirstPage() {
        UserSession userSession = UserSession.getInstance();
        HttpApi.fetchMaxIdTiding(eventBus, userSession.userId, type, userSession.accessToken);
    }

    private void loadNextPage() {
        UserSession userSession = UserSession.getInstance();
        HttpApi.loadMoreMaxIdTiding(eventBus, userSession.userId, type, userSession.accessToken);
    }

    /**
     * Expects each row's tag to be its TidingItem and ignores untagged views; the cast requires
     * the host activity to be a ComicBaseActivity.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }
            TidingItem item = (TidingItem) tag;
            if (getActivity() != null) {
                ((ComicBaseActivity) getActivity()).handleUrl(item.url);
            }
        }
    };

    /**
     * Holds one view per row kind; each constructor fills only its own field and leaves the rest
     * null, so onBindViewHolder must read the field that matches the view type that created the
     * holder. Feed views get the shared click listener; the text and loading rows do not.
     */
    private class TidingViewHolder extends RecyclerView.ViewHolder {

        private TextListItem feedItem;
        private ScoreFeedView imageItem;
        private AwardFeedView videoItem;
        private PkFeedView topicItem;
        private TextFeedView rewardItem;
        private UserFeedAwardView commentItem;
        private PictureFeedView updateItem;
        private PostFeedView noticeItem;

        public TidingViewHolder(TextListItem itemView) {
            super(itemView);
            feedItem = itemView;
        }

        public TidingViewHolder(ItemListLoading itemView) {
            super(itemView);
        }

        public TidingViewHolder(ScoreFeedView itemView, View.OnClickListener listener) {
            super(itemView);
            imageItem = itemView;
            itemView.setOnClickListener(listener);
        }

        public TidingViewHolder(AwardFeedView itemView, View.OnClickListener listener) {
            super(itemView);
            videoItem = itemView;
            itemView.setOnClickListener(listener);
        }

        public TidingViewHolder(PkFeedView itemView, View.OnClickListener listener) {
            super(itemView);
            topicItem = itemView;
            itemView.setOnClickListener(listener);
        }

        public TidingViewHolder(TextFeedView itemView, View.OnClickListener listener) {
            super(itemView);
            rewardItem = itemView;
            itemView.setOnClickListener(listener);
        }

        public TidingViewHolder(UserFeedAwardView itemView, View.OnClickListener listener) {
            super(itemView);
            commentItem = itemView;
            itemView.setOnClickListener(listener);
        }

        public TidingViewHolder(PictureFeedView itemView, View.OnClickListener listener) {
            super(itemView);
            updateItem = itemView;
            itemView.setOnClickListener(listener);
        }

        public TidingViewHolder(PostFeedView itemView, View.OnClickListener listener) {
            super(itemView);
            noticeItem = itemView;
            itemView.setOnClickListener(listener);
        }
    }

    private class TidingAdapter extends RecyclerView.Adapter<TidingViewHolder> {

        private Context context;

        private TidingAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(TidingViewHolder holder, int position) {
            TidingItem item;
            // Types 3 to 9 index items directly by position, which holds because item rows come
            // first and a status row can only be last.
            switch (holder.getItemViewType()) {
                case 0 : // no updates
                    // The empty and error rows share the TextListItem made in onCreateViewHolder
                    // and differ only in the text set here.
                    holder.feedItem.textView.setText(R.string.no_my_feed);
                    break;

                case 1 : // error
                    holder.feedItem.textView.setText(R.string.network_error);
                    break;

                case 2 : // loading
                    break;

                case 3 :
                    item = items.get(position);
                    holder.imageItem.bind(item);
                    break;

                case 4 :
                    item = items.get(position);
                    holder.videoItem.bind(item);
                    break;

                case 5 :
                    item = items.get(position);
                    holder.topicItem.bind(item);
                    break;

                case 6 :
                    item = items.get(position);
                    holder.commentItem.bind(item);
                    break;

                case 7 :
                    item = items.get(position);
                    holder.rewardItem.bind(item);
                    break;

                case 8 :
                    item = items.get(position);
                    holder.updateItem.bind(item);
                    break;

                case 9 :
                    item = items.get(position);
                    holder.noticeItem.bind(item);
                    break;
            }
        }

        @Override
        public TidingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view types are those produced by getItemViewType: 0 to 2 are status rows, and 3
            // to 9 are feed rows.
            switch (viewType) {
                case 0 : // empty
                case 1 : // error
                    return new TidingViewHolder(new TextListItem(context));

                case 2 : // loading
                    return new TidingViewHolder(new ItemListLoading(context));

                case 3 :
                    return new TidingViewHolder(new ScoreFeedView(context), itemClickListener);

                case 4 :
                    return new TidingViewHolder(new AwardFeedView(context), itemClickListener);

                case 5 :
                    return new TidingViewHolder(new PkFeedView(context), itemClickListener);

                case 6 :
                    return new TidingViewHolder( new UserFeedAwardView(context), itemClickListener);

                case 7 :
                    return new TidingViewHolder(new TextFeedView(context), itemClickListener);

                case 8 :
                    return new TidingViewHolder(new PictureFeedView(context), itemClickListener);

                case 9 :
                    return new TidingViewHolder(new PostFeedView(context), itemClickListener);

                default :
                    return null;
            }
        }

        @Override
        public int getItemCount() {
            // Counts one row per set flag plus the items. Example: 10 items with hasMore true and
            // showError false give 11 rows; no items with both flags false give one empty-message
            // row; no items while hasMore is true give just the loading row.
            int size = 0;
            if (hasMore) {
                size++;
            }
            if (showError) {
                size++;
            }
            if (items == null || items.isEmpty()) {
                if (!hasMore && !showError) {
                    size = 1;
                }
                return size;
            } else {
                return size + items.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The last row is a status row when a flag is set or the list is empty, and showError
            // wins over hasMore; with items and both flags false, it falls through and is an item
            // like the rest.
            if (position == getItemCount() - 1) {
                if (showError) {
                    return 1;
                }
                if (hasMore) {
                    return 2;
                }
                if (items == null || items.size() == 0) {
                    return 0;
                }
            }
            TidingItem item = items.get(position);
            // Maps the item's type to a view: 2, 4, 5 and 6 map to 3, 4, 5 and 6, and 11, 12 and
            // 13 share view 9. Any other type uses view 7 when it has content text and view 8 when
            // it has none, so type 1 with text becomes 7.
            switch (item.type) {
                case 2 :
                    return 3;
                case 4 :
                    return 4;
                case 5 :
                    return 5;
                case 6 :
                    return 6;
                default:
                    switch (item.type) {
                        case 11 :
                        case 12 :
                        case 13 :
                            return 9;
                        default:
                            if (TextUtils.isEmpty(item.contentText)) {
                                return 8;
                            } else {
                                return 7;
                            }
                    }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt without a default yields 0 when the key is missing.
            type = bundle.getInt("type");
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        Drawable divider = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_list_divide_line, null);
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        // Rows are separated with the app's divider drawable rather than the decoration's default.
        decoration.setDrawable(divider);
        listView.addItemDecoration(decoration);
        adapter = new TidingAdapter(getContext());
        listView.setAdapter(adapter);
        // Runs after the adapter is set, so the result handlers always have an adapter to notify.
        loadFirstPage();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Events are received only while attached; onDetach unregisters.
        registerEventBus();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is created in code with no layout, and onActivityCreated configures it
        // afterwards.
        listView = new RecyclerView(getContext());
        return listView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        if (ErrorCodes.TIDING_LIST == error.code) {
            // Stops further paging and turns the last row into the error row.
            hasMore = false;
            showError = true;
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrendEvent(ListResult<TidingItem> tidingListResult) {
        if (ErrorCodes.TIDING_LIST == tidingListResult.code) {
            Bundle bundle = tidingListResult.extras;
            if (bundle == null) {
                return;
            }
            // -1 marks extras without a type, which are ignored like results for another type.
            int t = bundle.getInt("type", -1);
            if (t != -1) {
                if (t == type) {
                    // hasMore follows the request's success flag, so an unsuccessful result ends
                    // paging.
                    hasMore = tidingListResult.success;
                    showError = false;
                    items = tidingListResult.items;
                    adapter.notifyDataSetChanged();
                    // The load-more listener is attached only once a result has arrived, and
                    // resetLoading lets it fire again for the next page.
                    listView.addOnScrollListener(loadMoreListener);
                    loadMoreListener.resetLoading();
                    // Remembers the newest id seen for each user by checking only the first item:
                    // with 120 stored and a first item id of 135, 135 is saved; with 140 stored,
                    // nothing changes.
                    if (items != null && items.size() > 0) {
                        UserSession userSession = UserSession.getInstance();
                        int prefLastTidingId = PrefsHelper.getPrefByIdKey(getContext(), userSession.userId);
                        TidingItem item = items.get(0);
                        if (prefLastTidingId < item.id) {
                            PrefsHelper.setPrefByIdKey(getContext(), userSession.userId, item.id);
                        }
                    }
                }
            }
        }
    }
}
