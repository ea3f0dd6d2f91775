/*
 * Shows one of three message lists in a paged RecyclerView, chosen by the "message_type" intent
 * extra. Requests go out through HttpApi with the activity's eventBus, and replies come back on
 * the main thread to onGetMessageEvent (items) or onRequestError (failures). The adapter's footer
 * type numbers tie the steps together: first load, loading more, idle, and the two error states.
 * The retry button and the scroll-to-end check read them to pick the next request. Each time a
 * page arrives, and again in onStop, the id of the list's first item is saved to preferences as a
 * read marker.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.activity.CommentDetailActivity;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.OtherMessageResult;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.ListResult;
import com.bravovio.web.RequestError;

import app.adapter.OtherMessageAdapter;
import app.config.ErrorCodes;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The subscriber methods below only receive events while the activity is registered, between
 * onCreate and onDestroy.
 */
public class OtherMessageActivity extends DarkTitleBarActivity {
    private RecyclerView recyclerView;
    // 0: income/expense, 1: trend, 2: praise
    private int messageType;
    private OtherMessageAdapter adapter;

    /**
     * Indexed directly by messageType, so the extra must be 0, 1 or 2 or onCreate throws.
     */
    private static final int[] messageTitles
            = new int[] {R.string.message_income_expense, R.string.message_trend, R.string.message_like};

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Data already present means the failure came from a next-page request, so that
            // request is repeated; otherwise the first page is requested again. This matches the
            // footer codes 5 and 4 chosen in onRequestError.
            if (adapter.getData() != null) {
                loadNextPage();
            }
            else {
                loadFirstPage();
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            // The clicked view's tag is read as the adapter position of its item.
            if (adapter != null && tag != null && tag instanceof Integer) {
                int position = (int) tag;
                OtherMessageResult.OtherMessageData data = adapter.getItem(position);
                // Items without a positive commentId ignore clicks. A pending comment opens its
                // detail screen with request code 1000; any other comment only shows the "deleted"
                // toast.
                if (data != null && data.commentId > 0) {
                    if (data.isPendingComment()) {
                        Intent intent = new Intent();
                        intent.setClass(OtherMessageActivity.this, CommentDetailActivity.class);
                        intent.putExtra("intent_extra_first_param", data.commentId);
                        startActivityForResult(intent, 1000);
                    }
                    else {
                        showToast(OtherMessageActivity.this, R.string.comment_deleted);
                    }
                }
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new  RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Adding one turns the index into a count. For example, if the last fully visible
            // index is 19 and the adapter reports 20 items, 20 >= 20 and the end has been reached.
            int lastVisibleItemPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() + 1;
            // load more once scrolled to the end while the footer is idle
            if (lastVisibleItemPosition >= recyclerView.getAdapter().getItemCount()
                    && newState == RecyclerView.SCROLL_STATE_IDLE
                    && adapter.getFooterType() == 0
                    && adapter.getHasMore()) {
                // The footer must be idle (0), so a load already in flight (footer 2) or a failed
                // one is not started again by scrolling.
                loadNextPage();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    private void loadNextPage() {
        // footer: loading more
        adapter.setFooterType(2);
        // Types 1 and 2 share one paged endpoint that takes the type as an argument; type 0 uses
        // its own endpoint.
        switch (messageType) {
            case 2:
                HttpApi.fetchOtherMessageMore(eventBus
                        , 2, 0);
                break;
            case 1:
                HttpApi.fetchOtherMessageMore(eventBus
                        , 1, 0);
                break;
            case 0:
            default:
                HttpApi.fetchOtherMessagesMore(eventBus);
                break;
        }
    }

    private void loadFirstPage() {
        // footer: first loading
        adapter.setFooterType(1);
        switch (messageType) {
            case 2:
                // The empty and error texts are set before the request, so whichever state the
                // adapter shows uses the wording for this category.
                adapter.setEmptyTextResId(R.string.praise_empty_text);
                adapter.setErrorTextResId(R.string.praise_error_text);
                HttpApi.fetchOtherMessageFirst(eventBus
                        , 2, 0);
                break;
            case 1:
                adapter.setEmptyTextResId(R.string.trend_empty_text);
                adapter.setErrorTextResId(R.string.trend_error_text);
                HttpApi.fetchOtherMessageFirst(eventBus
                        , 1, 0);
                break;
            case 0:
            default:
                adapter.setEmptyTextResId(R.string.income_empty_text);
                adapter.setErrorTextResId(R.string.income_error_text);
                HttpApi.fetchOtherMessages(eventBus);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before loadFirstPage so the reply event cannot arrive before this activity is
        // subscribed.
        registerEventBus();

        messageType = 0;
        int titleResId = R.string.message_income_expense;
        Intent intent = getIntent();
        if (intent != null) {
            messageType = intent.getIntExtra("message_type", 0);
            titleResId = messageTitles[messageType];
        }

        setTitleRes(titleResId);
        setContentView(R.layout.activity_other_message_view);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(scrollListener);

        adapter = new OtherMessageAdapter(this);
        recyclerView.setAdapter(adapter);

        adapter.setErrorClickListener(retryClickListener);
        adapter.setItemClickListener(itemClickListener);

        loadFirstPage();
        // The page observer gets id "41" for the trend list and "42" for the other two types.
        if (messageType != 1) {
            getLifecycle().addObserver(new PageObserver(this, "42"));
        }else {
            getLifecycle().addObserver(new PageObserver(this, "41"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessageEvent(ListResult result) {
        if (result != null) {
            // The success flag is passed along with the items, so the adapter can tell a failed
            // reply from an empty one.
            adapter.setData(result.items, result.success);

            if (result.items.size() > 0) {
                Object firstItem = result.items.get(0);
                if (firstItem != null) {
                    markAsRead((OtherMessageResult.OtherMessageData) firstItem);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        if (error != null) {
            // Only these two codes change the footer; any other error code leaves the footer as it
            // was.
            if (ErrorCodes.REQUEST_ERROR == error.code || ErrorCodes.RESPONSE_ERROR == error.code) {
                if (adapter.getData() != null) {
                    // footer: error while loading more
                    adapter.setFooterType(5);
                }
                else {
                    // footer: error on first load
                    adapter.setFooterType(4);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // update messages
        ArrayList list = (ArrayList) adapter.getData();
        if (list != null && list.size() > 0) {
            markAsRead((OtherMessageResult.OtherMessageData) list.get(0));
        }
    }

    /**
     * Only the praise (2) and trend (1) types store a marker; type 0 saves nothing.
     */
    private void markAsRead(OtherMessageResult.OtherMessageData data) {
        switch (messageType) {
            case 2:
                PrefsHelper.setMessagePraiseId(getApplicationContext(), data.id);
                break;
            case 1:
                PrefsHelper.setMessageTrendId(getApplicationContext(), data.id);
                break;
            case 0:
            default:

                break;
        }
    }


}
