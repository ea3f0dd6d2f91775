/*
 * Shows one cartoon ranking as a vertical list, with a first page and further pages loaded as the
 * user reaches the end. The rank type comes from the arguments built by newInstance. onAttach
 * registers the fragment on its own bus, onViewCreated finds the list, and onActivityCreated wires
 * the adapter and listeners and starts the first load. Replies come back to the two @Subscribe
 * methods on the main thread, which move the adapter between states or hand it the items.
 */
package com.sysato.comic.apps.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.RankCartoonAdapter;
import app.config.ErrorCodes;
import analytics.LogDispatcher;

import com.book.fiction.R;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.rank.RankCartoonResult;
import com.bravovio.web.ListResult;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CartoonRankFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private int rankType;
    private RankCartoonAdapter adapter;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            FragmentActivity activity = getActivity();

            if (tag != null && activity != null) {
                // Each item view carries its RankCartoon as its tag, and the host is cast to
                // ComicBaseActivity.
                RankCartoonResult.RankCartoon item = (RankCartoonResult.RankCartoon)tag;
                // An empty actionUrl means a link is built from the item's id and type; otherwise
                // actionUrl is opened as it is.
                if (TextUtils.isEmpty(item.actionUrl)) {
                    ComicBaseActivity comicActivity = (ComicBaseActivity) activity;

                    String url = comicActivity.buildUrlByTypeNoEpisode(item.id, item.type, true);
                    comicActivity.handleUrl(url);
                } else {
                    ((ComicBaseActivity) activity).handleUrl(item.actionUrl);
                }
                LogDispatcher.reportRankingCartoon(activity, rankType, item.id);
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // This runs on every scroll callback, and another page is requested only while the end
            // is reached and the adapter's footer is visible.
            if (isScrolledToBottom(recyclerView) && adapter.getFooterVisible()) {
                // load more
                loadRankData(true);
            }
        }
    };

    /**
     * This is wired as the adapter's retry listener and restarts with the first-page request.
     */
    private View.OnClickListener reloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadRankData(false);
        }
    };

    /**
     * This is wired as the adapter's error listener and repeats the load-more request.
     */
    private View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadRankData(true);
        }
    };

    /**
     * true sets state 1 and calls the filtered endpoint; false sets state 2 and calls the plain
     * one. Either reply arrives through eventBus at getRankCartoonResult or RequestError.
     */
    private void loadRankData(boolean isGetMoreData) {
        if (isGetMoreData) {
            adapter.setState(1);
            HttpApi.fetchRankCartoonsFiltered(rankType, eventBus);
        } else {
            adapter.setState(2);
            HttpApi.fetchRankCartoons(rankType, eventBus);
        }
    }

    /**
     * The rank type travels in the arguments under cartoon_rank_type, so it survives re-creation;
     * onActivityCreated reads it back with a default of 0.
     */
    public static CartoonRankFragment newInstance(int rankType) {
        Bundle args = new Bundle();
        args.putInt("cartoon_rank_type", rankType);
        CartoonRankFragment fragment = new CartoonRankFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RequestError(RequestError e) {
        // Only the two rank codes change state: 4 for the first-page error and 3 for the load-more
        // error. Any other code is ignored.
        if (e.code == ErrorCodes.RANK_CARTOON_ERROR) {
            adapter.setState(4);
        } else if (e.code == ErrorCodes.RANK_CARTOON_MORE_ERROR) {
            adapter.setState(3);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRankCartoonResult(ListResult<RankCartoonResult.RankCartoon> result) {
        // A null result is handled like a first-page failure.
        if (result != null) {
            adapter.setCartoons(result.items, result.success);
        } else {
            adapter.setState(4);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            rankType = args.getInt("cartoon_rank_type", 0);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RankCartoonAdapter(getContext());
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(itemClickListener);
        adapter.setRetryClickListener(reloadListener);
        adapter.setErrorClickListener(refreshListener);
        // The listener is added only after the adapter exists, because onScrolled reads it.
        recyclerView.addOnScrollListener(scrollListener);

        loadRankData(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Pairs with unregisterEventBus in onDetach, since registering the same subscriber twice
        // makes EventBus throw.
        registerEventBus();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cartoon_rank_layout, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterEventBus();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.cartoon_rank_recycler);
    }

    protected boolean isScrolledToBottom(RecyclerView recyclerView) {
        // The list counts as at the bottom when extent plus offset reaches the range. For example,
        // range 2000, extent 800 and offset 1200 give 2000 >= 2000, which is true.
        return (recyclerView != null)
                && (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange());
    }
}
