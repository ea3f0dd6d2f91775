/*
 * Shows a paged list of recharge records. setupList builds the adapter, sizes it from the display
 * metrics and starts a refreshing load; scrolling to the last row fetches the next page when the
 * adapter allows it. Results arrive as EventBus events on the main thread: a ListResult fills the
 * adapter, and a network RequestError sets adapter state 3. The adapter's retry listener reloads
 * the list from the start.
 */
package com.sysato.comic.apps;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.book.fiction.R;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.bravovio.web.ListResult;
import com.bravovio.web.RequestError;

import app.adapter.RechargeRecordAdapter;
import app.config.ErrorCodes;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordActivity extends DarkTitleBarActivity {

    private ListView listView;
    private RechargeRecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitleRes(R.string.my_wallet_buy_record_text);
        setContentView(R.layout.activity_cost_recharge_view);

        initViews();

        // The bus is registered before setupList starts the first request, so its reply event has
        // a subscriber; onDestroy unregisters it.
        registerEventBus();
        setupList();
    }

    public void initViews() {
        listView = (ListView) findViewById(R.id.recharge_list_view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    /**
     * State 1 is set before fetching, so onScroll, which only loads in state 0, does not start a
     * second request while this one is running.
     */
    private void loadNextPage() {
        adapter.setState(1);
        HttpApi.fetchRechargeRecords(eventBus);
    }

    private void reloadRecords() {
        adapter.setState(1);
        HttpApi.fetchRechargeRecordsRefresh(eventBus);
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Fires when the last row is visible; for example, rows 10 to 19 shown out of 20 gives
            // 10+10 >= 20. The totalItemCount > 0 check keeps an empty list from starting a load.
            if ((firstVisibleItem + visibleItemCount >= totalItemCount)
                    && (totalItemCount > 0)) {
                if (adapter.isLoadingEnabled()) {
                    if (adapter.getState() == 0) {
                        loadNextPage();
                    }
                }
            }
        }
    };

    private View.OnClickListener refreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            reloadRecords();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRecordEvent(ListResult event) {
        if (event != null) {
            // A null items list is treated like an error and sets state 3; otherwise the items and
            // the success flag go to the adapter.
            ArrayList items = event.items;
            if (items != null) {
                adapter.setItems(items, event.success);
            } else {
                adapter.setState(3);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError event) {
        // Only NETWORK_ERROR changes the adapter; other error codes are ignored here.
        if (ErrorCodes.NETWORK_ERROR == event.code) {
            adapter.setState(3);
        }
    }

    private void setupList() {
        adapter = new RechargeRecordAdapter(this, R.string.recharge_record_none);
        adapter.setRetryListener(refreshClickListener);
        DisplayMetrics displayMetrics = PrefsHelper.getDisplayMetrics(this);
        adapter.setItemHeight(displayMetrics.heightPixels);
        adapter.setItemWidth(displayMetrics.widthPixels);
        adapter.setBottomInset(PrefsHelper.getVisibleFrameTop(this));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
        // The first load uses the refresh request, the same one the retry button triggers.
        reloadRecords();
    }
}
