/*
 * Search screen with two panels in one layout: a recommendation panel filled from event bus
 * replies and a results panel whose pager holds a content tab and a forum tab. A keyword typed,
 * tapped in the suggestion dropdown or passed in the launching intent is saved to the search
 * records; the recommendation panel is then hidden, the results panel shown and the keyword handed
 * to the pager adapter. Because the adapter reports every page as changed, notifyDataSetChanged
 * rebuilds both tabs with the new keyword. Event handlers are registered in onStart and
 * unregistered in onStop, and back first returns from results to recommendations before the
 * activity closes.
 */
package com.sysato.comic.apps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysato.comic.R;
import com.sysato.comic.activity.BaseActivity;
import com.sysato.comic.adapters.SearchRecordAdapter;
import com.sysato.comic.apps.fragments.search.SearchContentFragment;
import com.sysato.comic.apps.fragments.search.SearchForumFragment;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.search.SearchBarView;
import com.sysato.comic.layouts.search.SearchEditText;
import com.sysato.comic.layouts.search.SearchRecommendView;
import com.sysato.comic.logics.LogicUtils;
import com.sysato.comic.logics.SearchRecords;
import com.sysato.comic.logics.loader.DataLoader;
import com.sysato.comic.logics.request.ApiRequests;
import com.sysato.comic.models.ApiSquareResult;
import com.sysato.comic.utils.Utils;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends BaseActivity {
    // 自定义控件
    private SearchEditText searchEdit;
    private FrameLayout contentView;
    private ScrollView recommendScrollView;
    private LinearLayout recommendLayout;
    private LinearLayout searchResultLayout;

    // 适配器
    private SearchRecordAdapter suggestionAdapter;

    // 视图
    private ViewPager resultViewPager;
    /**
     * Holds the current keyword, which every page it builds receives.
     */
    private SearchActivity.SearchPagerAdapter resultPagerAdapter;

    private void loadRecommend() {
        ApiRequests.requestSearchRecommend(eventBus);
    }

    private void startVoiceInput() {
        // Asks DataLoader for load 1005 with no arguments; the result reaches suggestionCallback,
        // which fills the dropdown.
        DataLoader.load(this, 1005
                , null
                , suggestionCallback);
    }

    /**
     * Order matters: searchEdit is assigned in bindSearchBar before initSuggestions sets its
     * adapter, and resultViewPager is found in initResultTabs before initResultPager attaches the
     * adapter.
     */
    private void initViews() {
        contentView = (FrameLayout) findViewById(R.id.content_view);
        initRecommendViews();
        initSearchResultViews();
        SearchBarView searchBar = (SearchBarView) findViewById(R.id.search_bar_layout);
        bindSearchBar(searchBar);
        initSuggestions();
        bindSearchButton(searchBar);
        initResultTabs();
        initResultPager();

    }

    private void initResultTabs() {
        TabLayout resultTabs = (TabLayout) findViewById(R.id.search_result_tab_layout);
        resultViewPager = (ViewPager) findViewById(R.id.search_result_view_pager);
        resultTabs.setupWithViewPager(resultViewPager, true);
    }

    private void initResultPager() {
        resultPagerAdapter = new SearchActivity.SearchPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        resultViewPager.setAdapter(resultPagerAdapter);
    }

    private void hideSearchResult() {
        searchResultLayout.setVisibility(View.GONE);
    }

    private void showSearchResult() {
        searchResultLayout.setVisibility(View.VISIBLE);
    }

    private void hideRecommend() {
        recommendScrollView.setVisibility(View.GONE);
    }

    private void showRecommend() {
        recommendScrollView.setVisibility(View.VISIBLE);
    }

    private void dismissSuggestions() {
        // The dropdown is dismissed only while the edit box is on screen.
        if (searchEdit.isShown()) {
            searchEdit.dismissDropDown();
        }
    }

    private boolean isSearchResultShown() {
        return searchResultLayout.getVisibility() == View.VISIBLE;
    }

    private void bindSearchBar(SearchBarView searchBar) {
        searchEdit = searchBar.getSearchEdit();
        // With focusable off, the following requestFocus cannot take focus, so the keyboard stays
        // closed until the user touches the box.
        searchEdit.setFocusable(false);
        searchEdit.requestFocus();
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The first touch makes the box focusable; returning false lets normal touch
                // handling still run, so clicks and cursor placement work.
                searchEdit.setFocusableInTouchMode(true);
                searchEdit.setFocusable(true);
                searchEdit.requestFocus();
                return false;
            }
        });

        searchEdit.setOnClickListener(searchEditClickListener);

        searchEdit.setOnSearchEditListener(new SearchEditText.SearchEditListener() {
            @Override
            public void onBack() {
                dismissSuggestions();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // hideSoftInputFromWindow returns false when no keyboard was hidden, so back with
                // the keyboard closed goes on to finishActivity, while back with it open only
                // closes the keyboard.
                boolean isHide = imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                if (!isHide) {
                    finishActivity();
                }
            }

            @Override
            public void onQueryChanged(String query) {
            }
        });
        // 处理搜索框手动输入的回车事件
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's search action runs a search and is consumed; other editor
                // actions fall through to default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(searchEdit.getText().toString());
                    return true;
                }
                return false;

            }
        });
    }

    private void bindSearchButton(SearchBarView searchBar) {
        searchBar.getSearchBtn().setOnClickListener(searchBtnClickListener);
    }

    private void initRecommendViews() {
        recommendScrollView = (ScrollView) findViewById(R.id.recommend_scroll_view);
        recommendLayout = (LinearLayout) findViewById(R.id.recommend_linear_view);
    }

    private void initSearchResultViews() {
        searchResultLayout = (LinearLayout) findViewById(R.id.search_result_layout);
    }

    private void initSuggestions() {
        suggestionAdapter = new SearchRecordAdapter(this);
        suggestionAdapter.setOnItemClickListener(historyClickListener);
        searchEdit.setAdapter(suggestionAdapter);
    }

    private void showRecommendLoading() {
        // Clears whatever was shown, then fills the panel with a loading view as large as the
        // whole display in pixels.
        recommendLayout.removeAllViews();
        LoadingView loadingView = new LoadingView(getApplicationContext());
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        recommendLayout.addView(loadingView, new ViewGroup.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels));
    }

    private void performSearch(String text) {
        // Steps run in order: record the keyword, swap panels, rebuild the results, then close the
        // keyboard and dropdown; setText comes last so a tapped suggestion lands in the box. An
        // empty keyword only shows a toast.
        if (isValidKeyword(text)) {
            saveSearchHistory(text);
            hideRecommend();
            showSearchResult();
            updateResults(text);
            LogicUtils.hideSoftInput(getApplicationContext(), searchEdit);
            dismissSuggestions();
            searchEdit.setText(text);
        } else {
            showToast(this, R.string.search_text_is_none);
        }
    }

    private boolean isValidKeyword(String keyword) {
        return !Utils.isEmpty(keyword);
    }

    private void saveSearchHistory(String keyword) {
        ContentResolver resolver = this.getContentResolver();
        // A keyword already recorded is updated rather than inserted a second time.
        if (SearchRecords.contains(resolver, keyword)) {
            SearchRecords.update(resolver, keyword);
        } else {
            SearchRecords.insert(resolver, keyword);
        }
    }

    private void updateResults(String keyword) {
        resultPagerAdapter.setKeyword(keyword);
        // Since getItemPosition returns POSITION_NONE, this makes the pager drop its pages and
        // call getItem again with the new keyword.
        resultPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void finishActivity() {
        // With results shown, back returns to the recommendation panel and the activity stays
        // open; only from the recommendation panel does it close.
        if (isSearchResultShown()) {
            hideSearchResult();
            showRecommend();
            // 关闭软键盘
            LogicUtils.hideSoftInput(getApplicationContext(), searchEdit);
        } else {
            super.finishActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.search_btn_text);
        setContentView(R.layout.activity_search_view);
        initViews();
        // 处理intent
        Intent intent = getIntent();
        if (intent != null) {
            // A non-empty text from the intent starts straight on the results; a type of forum
            // selects the second tab first.
            String text = intent.getStringExtra("intent_extra_first_param");
            String type = intent.getStringExtra("intent_extra_second_param");
            if (!TextUtils.isEmpty(text)) {
                // 跳转帖子搜索
                if ("forum".equals(type)) {
                    resultViewPager.setCurrentItem(1);
                }
                hideRecommend();
                showSearchResult();
                // The keyword is set before notifyDataSetChanged so the rebuilt pages receive it.
                resultPagerAdapter.setKeyword(text);
                searchEdit.setText(text);
                resultPagerAdapter.notifyDataSetChanged();
                // Returning here keeps the results panel visible; without a text the results panel
                // is hidden and recommendations remain.
                return;
            }
        }
        hideSearchResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecommendEvent(ApiSquareResult result) {
        // Removes the loading view added by showRecommendLoading, whatever the outcome.
        recommendLayout.removeAllViews();
        // Only a success status with non-null data builds the recommendation view; anything else
        // shows the error layout, which retries on click.
        if (result != null && "success".equals(result.status)
                && result.data != null) {
            SearchRecommendView recommendView =
                    new SearchRecommendView(getApplicationContext());
            recommendView.setAppResult(result);
            recommendView.setAdGroupListener(adGroupListener);
            recommendLayout.addView(recommendView);
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            View v = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.network_error_layout, recommendLayout, false);
            // The error layout is as wide as the display and as tall as the content view's
            // measured height when the event arrives.
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    displayMetrics.widthPixels, contentView.getMeasuredHeight()));
            v.setOnClickListener(retryClickListener);
            recommendLayout.addView(v);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        // Any RequestError delivered while registered replaces the recommendation panel with the
        // same retryable error layout.
        recommendLayout.removeAllViews();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        View v = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.network_error_layout, recommendLayout, false);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                displayMetrics.widthPixels, contentView.getMeasuredHeight()));
        v.setOnClickListener(retryClickListener);
        recommendLayout.addView(v);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration comes before the request is sent so its reply can reach the handlers;
        // recommendations and suggestions are reloaded on every start.
        registerEvents();
        showRecommendLoading();
        loadRecommend();
        startVoiceInput();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with registerEvents in onStart.
        unregisterEvents();
    }

    /**
     * Two-page adapter for the results pager; pages are looked up by tag in the fragment manager
     * and rebuilt on each data change.
     */
    private static class SearchPagerAdapter extends FragmentStatePagerAdapter {
        private FragmentManager fragmentManager;
        private Context context;
        private String keyword;

        private SearchPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.fragmentManager = fragmentManager;
            this.context = context;
        }

        private void setKeyword(String value) {
            keyword = value;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            switch (i) {
                case 0:
                    // A fragment already found by tag gets fresh arguments holding the keyword
                    // under "text"; otherwise a new one is created with the keyword.
                    fragment = fragmentManager.findFragmentByTag(
                            SearchContentFragment.TAG);
                    if (fragment == null) {
                        fragment = SearchContentFragment.newInstance(keyword);
                    } else {
                        Bundle bundle = new Bundle(1);
                        bundle.putString("text", keyword);
                        fragment.setArguments(bundle);
                    }
                    break;
                case 1:
                    fragment = fragmentManager.findFragmentByTag(
                            SearchForumFragment.TAG);
                    if (fragment == null) {
                        fragment = SearchForumFragment.newInstance(keyword);
                    } else {
                        Bundle bundle = new Bundle(1);
                        bundle.putString("text", keyword);
                        fragment.setArguments(bundle);
                    }
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone forces the pager to recreate all pages on
            // notifyDataSetChanged.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            String result = "";
            switch (position) {
                case 0:
                    result = context.getResources().getString(R.string.search_content_tag_text);
                    break;
                case 1:
                    result = context.getResources().getString(R.string.search_forum_tag_text);
                    break;
            }
            return result;
        }
    }

    /* Listeners */

    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Suggestion rows carry their query text as the view tag; a row without a tag is
            // ignored.
            Object tag = view.getTag();
            if (tag != null) {
                String query = (String) tag;
                // The row whose text equals the clean-records string clears all records and
                // empties the box instead of searching.
                if (query.equals(getString(R.string.search_record_clean_text))) {
                    SearchRecords.clear(getApplicationContext());
                    searchEdit.setText("");
                } else {
                    performSearch(query);
                }
            }
        }
    };

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 重新加载推荐
            showRecommendLoading();
            loadRecommend();
        }
    };

    private View.OnClickListener searchEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each tap on the box reloads the suggestions.
            startVoiceInput();
        }
    };

    private View.OnClickListener searchBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            performSearch(searchEdit.getText().toString());
        }
    };

    private DataLoader.Callback suggestionCallback = new DataLoader.Callback() {
        @Override
        public void onLoaded(Object items) {
            // Items are applied only while a SearchEditText holds focus; the loader's result is
            // expected to be a String array.
            if (getCurrentFocus() instanceof SearchEditText) {
                String[] newItems = (String[]) items;
                suggestionAdapter.setItems(newItems);
                // 通过handler延后显示下拉框
                handler.removeCallbacks(showDropDownRunnable);
                handler.post(showDropDownRunnable);
            }
        }
    };

    private Runnable showDropDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped once the activity is finishing.
            if (!isFinishing()) {
                int widthLeft = searchEdit.getLeft();
                int widthRight = searchEdit.getRight();
                // The dropdown matches the box width, for example left 40 and right 1040 give 1000
                // pixels; the offset of -20 lifts it 20 pixels.
                searchEdit.setDropDownWidth(widthRight - widthLeft);
                searchEdit.setDropDownVerticalOffset(-20);
                searchEdit.showDropDown();
            }
        }
    };

    private SearchRecommendView.AdGroupListener adGroupListener =
            new SearchRecommendView.AdGroupListener() {
                @Override
                public void onItemClick(View v, ApiSquareResult.ApiSquareItem value) {
                    // A null item is ignored; otherwise its link opens through openLink.
                    if (value != null) {
                        openLink(value.link);
                    }
                }
            };
}
