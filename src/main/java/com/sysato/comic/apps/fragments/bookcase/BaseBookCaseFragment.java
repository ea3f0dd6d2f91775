/*
 * Base for the bookcase tabs. Subclasses supply the adapter, the data load, view setup and a list
 * hook, and bookCaseType picks the tab: 0 collect, 1 history, 2 download, as typeName names them.
 * onAttach registers a local broadcast receiver and the bus, onViewCreated finds the list, and
 * onActivityCreated runs initViews, setupAdapter and loadData in that order. The shared adapter
 * shows a loading view, subclass rows, or a full-size empty page whose hint and button depend on
 * login and tab. That page can also show up to three recommendations, fetched when the tab becomes
 * visible.
 */
package com.sysato.comic.apps.fragments.bookcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.StateListAdapter;
import app.selection.AppUtils;
import analytics.AnalyticsUtil;
import analytics.LogDispatcher;

import com.book.fiction.R;
import com.sysato.comic.activity.BookCaseActivity;
import com.sysato.comic.activity.NewCategoryActivity;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.fragments.BaseFragment;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.LoadingViewHolder;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.BookCaseRecommendResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.view.SimpleDraweeViewWithShadow;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 书架界面
 *
 */
public abstract class BaseBookCaseFragment extends BaseFragment {
    protected static final String TAG = ComicLog.buildTag("BaseBookCaseFragment");

    /**
     * Holder for the empty page: an icon, a text, an optional button and three fixed
     * recommendation slots. recommendViews is filled in the order of recommendIds.
     */
    protected class EmptyRecommendHolder extends BaseViewHolder implements View.OnClickListener {
        private ImageView emptyIcon;
        private TextView emptyText;
        private TextView emptyButton;
        private ConstraintLayout recommendLayout;
        private ConstraintLayout[] recommendViews;
        private int[] recommendIds = new int[]{
                R.id.recommend_one,
                R.id.recommend_two,
                R.id.recommend_three
        };

        public EmptyRecommendHolder(View itemView) {
            super(itemView);
            emptyIcon = itemView.findViewById(R.id.empty_icon);
            emptyText = itemView.findViewById(R.id.empty_text);
            emptyButton = itemView.findViewById(R.id.empty_button);

            recommendLayout = itemView.findViewById(R.id.bookcase_recommend_layout);
            recommendViews = new ConstraintLayout[recommendIds.length];
            for (int i = 0; i < recommendIds.length; i++) {
                recommendViews[i] = itemView.findViewById(recommendIds[i]);
            }
        }

        /**
         * -1 means no button, and the download tab uses it.
         */
        public void setEmptyButton(@StringRes int resId, View.OnClickListener listener) {
            if (resId == -1) {
                emptyButton.setVisibility(View.GONE);
            } else {
                emptyButton.setText(resId);
                emptyButton.setOnClickListener(listener);
            }
        }

        public void setEmptyText(@StringRes int resId) {
            emptyText.setText(resId);
        }

        public void setEmptyIcon(@DrawableRes int resId) {
            emptyIcon.setImageResource(resId);
        }

        public void setHorizontalPadding(int padding) {
            recommendLayout.setPadding(padding, 0, padding, 0);
        }

        /**
         * A null or empty list hides the whole area. Otherwise the first min(n, 3) slots get a
         * cover, a title, the item as tag and this holder as listener, and the rest turn INVISIBLE
         * so the row keeps its layout. For example, 2 items fill slots 0 and 1 and hide slot 2,
         * while 5 items use only the first three.
         */
        public void bindRecommend(BookCaseRecommendResult.BookCaseRecommendItem[] recommendList) {
            if (recommendList == null || recommendList.length == 0) {
                recommendLayout.setVisibility(View.GONE);
            } else {
                recommendLayout.setVisibility(View.VISIBLE);
                int size = Math.min(recommendList.length, recommendIds.length);

                for (int i = 0; i < recommendIds.length; i++) {
                    if (i < size) {
                        recommendViews[i].setVisibility(View.VISIBLE);
                        SimpleDraweeViewWithShadow coverView = recommendViews[i].findViewById(com.book.fiction.R.id.image);
                        TextView titleView = recommendViews[i].findViewById(com.book.fiction.R.id.title);
                        BookCaseRecommendResult.BookCaseRecommendItem item = recommendList[i];

                        coverView.setImageURI(item.imgUrl);
                        titleView.setText(item.title);

                        recommendViews[i].setTag(item);
                        recommendViews[i].setOnClickListener(this);
                    } else {
                        recommendViews[i].setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();

            // Acts only on slots tagged with an item and only when the fragment's context is a
            // BookCaseActivity. An empty actionUrl means a URL is built from id and type;
            // otherwise actionUrl is opened, and the report uses type -1 and id -1.
            if ((tag instanceof BookCaseRecommendResult.BookCaseRecommendItem) && (BaseBookCaseFragment.this.getContext() instanceof BookCaseActivity)) {
                BookCaseRecommendResult.BookCaseRecommendItem item = (BookCaseRecommendResult.BookCaseRecommendItem) tag;
                ComicBaseActivity activity = (BookCaseActivity) BaseBookCaseFragment.this.getContext();

                if (TextUtils.isEmpty(item.actionUrl)) {
                    String url = activity.buildUrlByTypeNoEpisode(item.id, item.type, false);

                    activity.handleUrl(url);
                    LogDispatcher.reportBookShelfRecommend(v.getContext(), typeName(bookCaseType), "unknown", AnalyticsUtil.getTypeName(item.type), item.id);
                } else {
                    activity.handleUrl(item.actionUrl);
                    LogDispatcher.reportBookShelfRecommend(v.getContext(), typeName(bookCaseType), "unknown", AnalyticsUtil.getTypeName(-1), -1);
                }
            }
        }
    }

    /**
     * Adapter shared by the tabs. setItems sets state 5 for a null or empty list and 0 otherwise.
     * The recommend list is held here so the empty page can be rebound when it arrives.
     */
    protected abstract class BookCaseAdapter<T> extends StateListAdapter {
        protected List<T> items;
        private BookCaseRecommendResult.BookCaseRecommendItem[] recommendList;

        public BookCaseAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getContentCount() {
            // Counts only the subclass rows, and a null list counts as 0.
            return (items == null) ? 0 : items.size();
        }

        @Override
        @NonNull
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 0 goes to the subclass. Types 2 (loading) and 5 (empty page) get
            // MATCH_PARENT params so they fill the list.
            switch (viewType) {
                case 0:
                    return createItemHolder(parent, viewType);
                case 2:
                    LoadingView loading = new LoadingView(context);
                    loading.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                    return new LoadingViewHolder(loading);
                case 5:
                    View view = LayoutInflater.from(context).inflate(R.layout.bookcase_list_empty_layout, parent, false);
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                    return new EmptyRecommendHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 0:
                    // position indexes items directly, so rows are expected to start at position
                    // 0.
                    bindItem(holder, items.get(position), position);
                    break;
                case 5:
                    EmptyRecommendHolder emptyHolder = (EmptyRecommendHolder) holder;
                    // These defaults describe the logged-out page. The branches below replace them
                    // for the download tab and for logged-in users, who get the subclass's empty
                    // text.
                    int emptyTextRes = R.string.bookcase_login_hint;
                    int emptyButtonRes = R.string.bookcase_login_button_text;
                    int emptylIconRes = R.drawable.book_case_not_login;

                    // downloads need no login and offer no button
                    if (bookCaseType == 2) {
                        emptylIconRes = R.drawable.book_case_empty_icon;
                        emptyTextRes = getEmptyTextRes();
                        emptyButtonRes = -1;
                    } else if (UserSession.isLoggedIn()) {
                        emptylIconRes = R.drawable.book_case_empty_icon;
                        emptyTextRes = getEmptyTextRes();
                        emptyButtonRes = R.string.bookcase_empty_button_text;
                    }

                    int paddingSize = (int) BaseBookCaseFragment.this.getResources().getDimension(R.dimen.padding_20_size);
                    emptyHolder.setEmptyIcon(emptylIconRes);
                    emptyHolder.setEmptyText(emptyTextRes);

                    // Only the history tab (1) gets horizontal padding, from padding_20_size; the
                    // others get 0.
                    int padding = (bookCaseType == 1) ? paddingSize : 0;
                    emptyHolder.setHorizontalPadding(padding);

                    emptyHolder.setEmptyButton(emptyButtonRes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (context instanceof BookCaseActivity) {
                                ComicBaseActivity activity = (BookCaseActivity) context;

                                // Login is checked again at click time, so a user who logged in
                                // after binding goes to the category page with -1 rather than to
                                // the login dialog. Each branch sends its own report.
                                if (UserSession.isLoggedIn()) {
                                    NewCategoryActivity.Companion.start(context, -1);
                                    LogDispatcher.reportBookShelfGoAndSee(context, typeName(bookCaseType), "unknown");
                                } else {
                                    activity.showFastLoginDialog();
                                    LogDispatcher.reportBookShelfLoginTips(context, typeName(bookCaseType), "unknown");
                                }
                            }
                        }
                    });
                    // A null recommendList hides the area until setRecommendList rebinds.
                    emptyHolder.bindRecommend(recommendList);
                    break;
            }
        }

        protected abstract void bindItem(@NonNull BaseViewHolder holder, T item, int position);

        protected abstract BaseViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType);

        public boolean isRecommendShown() {
            // True while the empty state is active and no recommendation list has been stored;
            // setUserVisibleHint uses it to decide on a request.
            return getState() == 5 && recommendList == null;
        }

        protected boolean isEmpty() {
            // updateEditMenu disables editing when this holds.
            return items == null || items.size() == 0;
        }

        protected void setItems(List<T> list) {
            items = list;

            if (items == null || items.isEmpty()) {
                setState(5);
            } else {
                setState(0);
            }
        }

        public void setRecommendList(BookCaseRecommendResult.BookCaseRecommendItem[] recommendList) {
            this.recommendList = recommendList;
            // Rebinds every row, so an empty page on screen picks up the new list.
            notifyDataSetChanged();
        }

        protected abstract int getEmptyTextRes();

        protected void applyTextStyle(TextView textView, int topHead, int topTail, int separatorLine) {
            // Formats episode text through AppUtils with the fragment's context, passing the three
            // ints on unchanged.
            AppUtils.setEpisodeText(BaseBookCaseFragment.this.getContext(), textView, topHead, topTail, separatorLine);
        }
    }

    /**
     * Must run after onViewCreated has set recyclerView. attachRecycler gives subclasses their own
     * list setup once the adapter is attached.
     */
    private void setupAdapter() {
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        attachRecycler(recyclerView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRecommendResult(BookCaseRecommendResult result) {
        // Failed or null results are dropped, which leaves recommendList null so a later
        // visibility change can ask again. A result that arrives before the adapter exists is also
        // dropped.
        if (result != null && result.isSuccess()) {
            if (adapter != null) {
                adapter.setRecommendList(result.items);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are set up before the adapter is created, and loadData runs only once the adapter
        // exists.
        initViews();
        setupAdapter();
        loadData();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Listens for a repeated dock tap and for the two login sync-finish actions; onDetach
        // unregisters the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_action_dock_item_repetition_click");
        filter.addAction("broadcast_action_login_favorite_sync_finish");
        filter.addAction("broadcast_action_login_history_sync_finish");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
        registerEventBus();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_case, container, false);
    }

    @Override
    public void onDetach() {
        // Undoes both registrations from onAttach before super.onDetach.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        unregisterEventBus();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.book_case_fragment_recycler);
    }

    protected void reportExposure() {
        // Requests recommendations for the user's stored gender; the reply is posted on this
        // fragment's bus and handled by getRecommendResult.
        HttpApi.fetchBookCaseRecommend(3, PrefsHelper.getUserGender(getContext()), eventBus);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may call this before the adapter exists, hence the null checks. Becoming
        // visible refreshes the edit menu, and the collect and history tabs also ask for
        // recommendations when the empty page has none.
        if (isVisibleToUser) {
            updateEditMenu();
        }

        if ((bookCaseType == 1 || bookCaseType == 0) && isVisibleToUser) {
            if (adapter != null && adapter.isRecommendShown()) {
                reportExposure();
            }
        }
    }

    public void refresh() {
        // Reloads through the subclass without recreating the adapter.
        loadData();
    }

    /**
     * Called by BookCaseActivity when this page becomes the selected tab.
     */
    public void onPageVisible() {
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ComicLog.logSilent(TAG, "onBroadcastReceiver: " + intent.getAction());
            // A repeated dock tap scrolls only the visible page back to the top. The sync actions
            // go to onBroadcastReceived.
            if ("broadcast_action_dock_item_repetition_click".equals(intent.getAction())) {
                if (getUserVisibleHint() && recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            } else {
                onBroadcastReceived(context, intent);
            }
        }
    };

    protected abstract BookCaseAdapter createAdapter();

    protected abstract void loadData();

    protected abstract void initViews();

    protected abstract void attachRecycler(RecyclerView view);

    /**
     * Hook for the sync-finished broadcasts, doing nothing by default.
     */
    protected void onBroadcastReceived(Context context, Intent intent) {
    }

    protected void nudgeScroll() {
        // scroll the list by one pixel
        if (recyclerView != null) {
            recyclerView.smoothScrollBy(0, 1);
        }
    }

    protected void updateEditMenu() {
        // Only the visible page touches the host's edit menu, enabling it when the adapter has
        // rows.
        if (getUserVisibleHint()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof BookCaseActivity && adapter != null) {
                ((BookCaseActivity) activity).setEditMenuEnabled(!adapter.isEmpty());
            }
        }
    }

    protected RecyclerView recyclerView;
    /**
     * Stays 0 unless a subclass assigns it.
     */
    protected int bookCaseType;
    protected BookCaseAdapter adapter;

    /**
     * Analytics names for the tab types; any other value is reported as unknown.
     */
    private String typeName(int type) {
        switch (type) {
            case 2:
                return "download";
            case 0:
                return "collect";
            case 1:
                return "history";
            default:
                return "unknown";
        }
    }

}
