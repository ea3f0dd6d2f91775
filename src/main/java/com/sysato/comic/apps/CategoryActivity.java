/*
 * Shows a pager of channel pages with a matching tab strip. onCreate registers on the event bus,
 * builds the views, copies intent extras into AppSettings, shows the loading view and requests the
 * tabs from ChannelDataManager. The reply arrives on the main thread in getChannelTabs, or as a
 * tab RequestError in onRequestError, which falls back to cached tabs; both end in showContent or
 * showError, and the error view retries. The chosen channel id is read from AppSettings when
 * content is shown and written back in onStop.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.comic.R;
import com.sysato.comic.apps.fragments.CategoryWebViewFragment;
import com.sysato.comic.apps.fragments.channel.ChannelFragmentFactory;
import com.sysato.comic.constants.ErrorCodes;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.category.ChannelTabLayout;
import com.sysato.comic.logics.AppSettings;
import com.sysato.comic.logics.ChannelSelector;
import com.sysato.comic.logics.api.ChannelDataManager;
import com.sysato.comic.models.channel.ChannelTabResult;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryActivity extends BaseActivity {

    private ChannelTabLayout tabLayout;

    private ViewPager viewPager;

    private LoadingView loadingView;

    private View errorView;

    private ChannelTabResult.ChannelTabItem[] tabItems;

    /**
     * Stays -1 until a tab is tapped or findSelectedTabIndex loads the stored id. onStop writes
     * this value back only when it is not -1.
     */
    private int selectedChannelId = -1;

    private ChannelPagerAdapter pagerAdapter;

    /**
     * Runs when the pager settles on a new page, including after a tab tap moves it. It highlights
     * the matching tab and reports that channel id to ChannelSelector; the length check skips this
     * while no tabs are loaded. A swipe leaves selectedChannelId unchanged.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            tabLayout.setSelected(position);
            if (tabItems != null && tabItems.length > 0) {
                ChannelSelector.onChannelSelected(tabItems[position].id);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private ChannelTabLayout.OnTabSelectedListener tabSelectedListener = new ChannelTabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(View view, int position) {
            // Storing the id first lets onStop persist the tapped channel; setCurrentItem then
            // fires onPageSelected, which highlights the tab, unless the position is already
            // current.
            selectedChannelId = tabItems[position].id;
            viewPager.setCurrentItem(position);
        }

    };

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns to the loading state; the reply comes again through getChannelTabs or
            // onRequestError.
            showLoading();
            ChannelDataManager.requestChannelTabs(eventBus);
        }
    };

    private void initViews() {

        tabLayout = (ChannelTabLayout) this.findViewById(R.id.category_tab_layout);
        viewPager = (ViewPager) this.findViewById(R.id.category_viewpager);
        loadingView = (LoadingView) this.findViewById(R.id.category_loading_view);

        // Sizes the loading view to the visible area: screen height minus status bar, navigation
        // bar and action bar. A 1920 px screen with bars of 72, 126 and 168 px gives 1554 px.
        ViewGroup.LayoutParams layoutParams = loadingView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = getResources().getDisplayMetrics().heightPixels - AppSettings.getStatusBarHeight(this) - AppSettings.getNavigationBarHeight(this) - getActionBarHeight();
        loadingView.setLayoutParams(layoutParams);

        errorView = this.findViewById(R.id.category_loading_error_view);

        errorView.setOnClickListener(retryClickListener);

        tabLayout.setIndicatorSize((int) getResources().getDimension(R.dimen.channel_tab_indicator_width),
                (int) getResources().getDimension(R.dimen.channel_tab_indicator_height));
        tabLayout.setIndicatorResource(R.drawable.shape_channel_tab_indicator);

        float tabPaddingTop = getResources().getDimension(R.dimen.channel_tab_item_padding_top);
        float tabPaddingBottom = getResources().getDimension(R.dimen.channel_tab_item_padding_bottom);
        tabLayout.setTabPadding(0, (int) tabPaddingTop, 0, (int) tabPaddingBottom);

        tabLayout.setOnTabSelectedListener(tabSelectedListener);

        // The adapter starts with no tab items, so the pager has no pages until showContent passes
        // it the array.
        FragmentManager fragmentManager = getSupportFragmentManager();
        pagerAdapter = new ChannelPagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

    }

    /**
     * Returns 0 when the theme does not define actionBarSize, so nothing is subtracted for the
     * action bar.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);

        String action = intent.getAction();
        if ("download_update_comic_broadcast".equals(action) ||
                "download_delete_comic_broadcast".equals(action)) {
            refreshDownloadStatus();
        }
    }


    private void showLoading() {
        viewPager.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }


    private void showContent() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);

        // The index comes from the activity's tabItems before the adapter receives the same array;
        // this call also reloads selectedChannelId from AppSettings. Pager and tab strip then
        // start on that same index.
        int currentTabIndex = findSelectedTabIndex();
        pagerAdapter.setTabItems(tabItems);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentTabIndex);
        tabLayout.setTabDefaultSelectedPosition(currentTabIndex);
        tabLayout.setTabWidth(getTabWidth());
        tabLayout.setTabsData(getTabTitles());
    }

    private void showError() {
        viewPager.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * 处理外部参数
     */
    private void handleIntentExtras() {
        // Both extras are stored before onCreate sends the tab request, so findSelectedTabIndex
        // later starts on the channel they name; Integer.parseInt throws NumberFormatException if
        // an extra is not a decimal integer.
        Intent intent = getIntent();
        if (intent != null) {
            String firstValue = intent.getStringExtra("intent_extra_first_param");
            if (!TextUtils.isEmpty(firstValue)) {
                AppSettings.setSelectedChannelId(getApplication(), Integer.parseInt(firstValue));
            }

            String secondValue = intent.getStringExtra("intent_extra_second_param");
            if (!TextUtils.isEmpty(secondValue)) {
                AppSettings.setSelectedSubChannelId(getApplication(), Integer.parseInt(secondValue));
            }
        }
    }

    private int findSelectedTabIndex() {
        // Matches the stored id against each tab and falls back to the first. With ids 3, 7 and 9,
        // a stored 7 gives index 1 and a stored 5 gives 0; tabItems must not be null here.
        selectedChannelId = AppSettings.getSelectedChannelId(getApplication());
        int tabCount = tabItems.length;
        for (int i = 0; i < tabCount; i++) {
            if (tabItems[i].id == selectedChannelId) {
                return i;
            }
        }
        return 0;
    }

    private int getTabWidth() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // More than five tabs get a width fitting five and a half across the screen, otherwise
        // five fit: on a 1080 px screen that is 196 px for six tabs and 216 px for five.
        if (tabItems.length > 5) {
            return (int) (screenWidth / 5.5f);
        } else {
            return screenWidth / 5;
        }
    }

    private String[] getTabTitles() {
        int nSize = tabItems == null ? 0 : tabItems.length;
        String[] titles = new String[nSize];
        for (int i = 0; i < nSize; i++) {
            titles[i] = tabItems[i].name;
        }
        return titles;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDownloadStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists the channel when the activity leaves the screen, so the next showContent
        // reopens it.
        if (selectedChannelId != -1) {
            AppSettings.setSelectedChannelId(this.getApplication(), selectedChannelId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's down event is consumed, opening the exit dialog instead of the
        // default back handling; all other key events go to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    showTaggedDialog("exit_dialog_tag");
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getChannelTabs(ChannelTabResult result) {
        // A null result or null items shows the error view, while an empty array still reaches
        // showContent. Content is shown only once initViews has created tabLayout and
        // pagerAdapter.
        if (result != null && result.items != null) {
            tabItems = result.items;
            if (tabLayout != null && pagerAdapter != null) {
                showContent();
            }
        } else {
            showError();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        // Other error codes are ignored. For a failed tab request, cached tabs from
        // ChannelDataManager are shown if present.
        if (error.code == ErrorCodes.CHANNEL_TAB_REQUEST_ERROR) {
            ChannelTabResult result = ChannelDataManager.getCachedChannelTabs();
            if (result != null && result.items != null) {
                tabItems = result.items;
                showContent();
            } else {
                showError();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before the request at the end of this method, so the subscribers here
        // are in place when the reply is posted; handleIntentExtras also runs before it, so the
        // stored channel is set before showContent reads it.
        registerEventBus();
        setContentView(R.layout.activity_category_view);
        initTitleBar(1, titleResource, navigationResource);
        setTitleBarMode(1);
        initViews();
        handleIntentExtras();
        showLoading();

        ChannelDataManager.requestChannelTabs(eventBus);
        super.onCreate(savedInstanceState);
    }


    private class ChannelPagerAdapter extends FragmentPagerAdapter {

        private ChannelTabResult.ChannelTabItem[] tabItems;

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setTabItems(ChannelTabResult.ChannelTabItem[] tabItems) {
            this.tabItems = tabItems;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tabItems == null ? 0 : tabItems.length;
        }

        @Override
        public Fragment getItem(int position) {
            ChannelTabResult.ChannelTabItem tabItem = tabItems[position];
            // A tab with an empty or null url gets the fragment ChannelFragmentFactory builds for
            // its id; any other tab loads its url in a CategoryWebViewFragment.
            if (TextUtils.isEmpty(tabItem.url)) {
                return ChannelFragmentFactory.create(tabItems[position].id);
            } else {
                return CategoryWebViewFragment.newInstance(tabItem.url);
            }
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags each fragment with this id, so a fragment already created
            // for a position is reused from the FragmentManager instead of calling getItem again.
            return position;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems[position].name;
        }

    }

}
