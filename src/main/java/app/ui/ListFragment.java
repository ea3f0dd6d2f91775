/*
 * A base fragment that shows a paged list in a RecyclerView with pull-to-refresh and load-more on
 * scroll. Subclasses issue requests through their own EventBus; results come back as ListResult or
 * RequestError events on the main thread and drive the adapter's status rows. Order matters:
 * onAttach creates and registers the bus, and onCreateView inflates the layout. bindViews must
 * have found the views before onActivityCreated, which wires the adapter and starts the first
 * request unless data is cached. hasMore gates each further page request.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.book.fiction.R;
import com.sysato.community.fragment.BaseFragment;
import com.sysato.community.view.LoadMoreScrollListener;
import com.bravovio.web.ListResult;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class ListFragment<T> extends BaseFragment {
    protected RecyclerView recyclerView;
    protected ListAdapter adapter;
    protected SwipeRefreshLayout refreshLayout;
    protected boolean hasMore;
    protected EventBus eventBus;
    protected LoadMoreScrollListener scrollListener;
    private View contentView;

    /**
     * The listeners are built before any views exist; they are attached later in onActivityCreated
     * and after each page result.
     */
    public ListFragment() {
        refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        };
        scrollListener = new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                // hasMore mirrors the last result's success flag, so after an unsuccessful result
                // no further pages are requested until a refresh.
                if (hasMore) {
                    ListFragment.this.requestNextPage(eventBus);//取下一页
                }
            }
        };
    }

    protected void refreshData() {
        hasMore = true;
        // Drops pooled holders before the adapter switches which status row it shows.
        this.recyclerView.getRecycledViewPool().clear();

        adapter.setLoading();
        requestData(eventBus);
    }

    protected void reloadData() {
        hasMore = true;
        this.recyclerView.getRecycledViewPool().clear();

        adapter.resetLoading();
        // Unlike refreshData, this asks for the next page rather than the first request.
        requestNextPage(eventBus);
    }

    @Override
    protected void bindViews() {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler);
        refreshLayout = (SwipeRefreshLayout)contentView. findViewById(R.id.swipe);

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshLayout.setOnRefreshListener(refreshListener);
        adapter = createAdapter();
        RecyclerView.LayoutManager layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // isDataCached returns false unless overridden, so by default every creation triggers a
        // request.
        if (!isDataCached()) {
            requestData(eventBus);
        }
    }


    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The bus is created once and reused across re-attachments; it is registered on every
        // attach and unregistered in onDetach.
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        registerEventBus(eventBus);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout params of the layout's root are not applied.
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.community_fragment_base, null);
        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterEventBus(eventBus);
    }

    /**
     * 刷新
     */

    private SwipeRefreshLayout.OnRefreshListener refreshListener;


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGettingPageRequestResult(final ListResult<T> result) {
        refreshLayout.setRefreshing(false);
        // success doubles as "more pages exist" and also keeps the adapter's trailing loading row
        // visible.
        hasMore = result.success;
        recyclerView.getRecycledViewPool().clear();
        adapter.setItems(result.items, result.success);
        // Resetting and reattaching the scroll listener lets the next load-more fire for the new
        // page.
        scrollListener.resetLoading();
        recyclerView.setOnScrollListener(scrollListener);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        refreshLayout.setRefreshing(false);
        recyclerView.getRecycledViewPool().clear();
        // hasMore is left unchanged, so the error row replaces the loading row without blocking
        // later loads.
        adapter.setError(true);
    }

    protected boolean isDataCached() {
        return false;
    }

    //获取下一页数据
    protected abstract void requestNextPage(EventBus eventBus);

    //获取数据
    protected abstract void requestData(EventBus eventBus);

    /**
     * Called once per onActivityCreated; the result replaces any earlier adapter.
     */
    protected abstract ListAdapter createAdapter();
}
