/*
 * Square tab of the main tab bar, hosting the community forum fragment below a search bar that
 * shows a trend count. Events are registered in onResume and unregistered in onPause; each resume
 * refreshes the content and requests the count, whose reply either sets the bar's hint or hides
 * the count. The search box opens SearchActivity and the trend view opens the trends screen.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sysato.comic.R;
import com.sysato.comic.layouts.search.SquareSearchBarView;
import com.sysato.comic.logics.LogicUtils;
import com.sysato.comic.logics.request.ApiRequests;
import com.sysato.comic.models.UserInfo;
import com.sysato.comic.models.trend.TidingCount;
import com.sysato.comic.utils.Utils;
import com.bravovio.community.CommunityForum;
import com.bravovio.tcclick.TcClick;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SquareActivity extends MainTabActivity {
    private SquareSearchBarView searchBar;

    private void refreshTidingCount() {
        // The count is requested for the current user id together with the last trend visit time
        // stored for that user; the reply arrives as a TidingCount on the default bus.
        int userId = UserInfo.getNewInstance().userId;
        ApiRequests.requestTidingCount(userId, LogicUtils.getTrendVisitTime(this, userId), EventBus.getDefault());
    }

    @Override
    protected void onReceiveBroadcast(Context context, Intent intent) {
        super.onReceiveBroadcast(context, intent);

        if (intent != null) {
            String action = intent.getAction();
            // Only the comic update broadcast triggers a content refresh; the base class handles
            // every broadcast first.
            if ("download_update_comic_broadcast".equals(action)) {
                refreshContent();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The forum receives the result before the base class does.
        CommunityForum.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout, selected tab index 2 and search bar are set up before the base onCreate
        // runs; the forum is attached into forum_layout after it.
        TcClick.init(this);

        setContentView(R.layout.activity_square_view);
        setSelectedTab(2);

        searchBar = (SquareSearchBarView) findViewById(R.id.square_search_bar_layout);
        searchBar.setSearchEditFocus(false);
        searchBar.setSearchEditClickListener(searchClickListener);
        searchBar.getTrendView().setOnClickListener(trendClickListener);

        super.onCreate(savedInstanceState);

        CommunityForum.attachForum(getSupportFragmentManager(), R.id.forum_layout, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerEvents in onResume, so count replies are handled only while the
        // activity is resumed.
        unregisterEvents();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError requestError) {
        // Any RequestError delivered here hides the count, not only one from the count request.
        searchBar.hideCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerEvents();
        refreshContent();
        refreshTidingCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrendCountEvent(TidingCount result) {
        // A non-null result with success status sets the hint from the count; anything else hides
        // it.
        if (result != null && "success".equals(result.status)) {
            searchBar.setHint(result);
        } else {
            searchBar.hideCount();
        }
    }

    /* Listeners */

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.launchActivity(SquareActivity.this, SearchActivity.class);
        }
    };

    private View.OnClickListener trendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogicUtils.openTrends(getApplicationContext());
        }
    };
}
