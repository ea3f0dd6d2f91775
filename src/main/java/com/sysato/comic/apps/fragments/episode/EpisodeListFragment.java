/*
 * Shows a work's episodes as a strip of range tabs above a RecyclerView whose adapter shows either
 * the episode rows, a single loading row or a single error row with a retry button.
 * onActivityCreated sets up the adapter and calls loadDetail, which gets the episode count and
 * type from a synchronous cache lookup or the network, then refreshEpisodes. refreshEpisodes reads
 * reading or playback history, finds the tab that holds the current episode, and rebuilds the
 * tabs. The chosen tab is clicked 200 ms later, and its click handler calls selectTab and
 * loadEpisodes to fetch that range and scroll to the episode. The methods share tabTitles,
 * selectedTab, selectedOffset and sourceType, and the PlayerCallback methods let the host jump to
 * the current episode, reload or re-sort.
 */
package com.sysato.comic.apps.fragments.episode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.fragments.BaseFragment;
import com.sysato.comic.apps.player.PlayerActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.db.audio.history.AudioBookHistory;
import com.sysato.comic.layouts.LoadingImageView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.BlankViewHolder2;
import com.sysato.comic.layouts.viewholders.ContainerViewHolder;
import com.sysato.comic.layouts.viewholders.EpisodeDetailViewHolder;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.player.PlayRecord;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.config.ErrorCodes;
import app.cache.EpisodeCache;
import app.player.callback.EpisodeListListener;
import app.player.callback.PlayerCallback;
import app.player.callback.ToggleListener;
import app.selection.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class EpisodeListFragment extends BaseFragment implements PlayerCallback {
    /**
     * Tab labels, rebuilt by every findTabIndex call; index i matches child i of tabContainer.
     */
    private String[] tabTitles;
    private int cartoonId;
    /**
     * Episode count from the detail; it is the upper bound of the tab ranges and the target
     * episode when sorting in reverse.
     */
    private int maxEpisode;
    /**
     * Passed to the range builder and the episode sort; onSeek treats 0 as starting from episode
     * 1.
     */
    private int orderType;
    private int selectedTab = 0;
    /**
     * Holds detail.videoId; it is passed as the third argument of the video open and play calls
     * and as the history key for video.
     */
    private int totalEpisodes;
    /**
     * Copied from detail.type; 1, 2, 3 and 4 pick the comic, video, book and audio calls below.
     */
    private int sourceType;
    private RecyclerView episodeRecycler;
    private HorizontalScrollView tabScrollView;
    private LinearLayout tabContainer;
    private LinearLayoutManager layoutManager;
    private EpisodeAdapter adapter;
    private ToggleListener callback;
    /**
     * Row of the current episode inside its tab range, set by findTabIndex and used to scroll the
     * list.
     */
    private int selectedOffset = 0;
    /**
     * Keeps setUserVisibleHint from scheduling tab centering more than once.
     */
    private boolean scrolledOnce = false;
    private static final String TAG = ComicLog.buildTag("EpisodePosterListFragme");
    /**
     * Each tab's tag is its index. It reloads on a different tab, or on the same tab when the list
     * is empty, so the delayed click from buildTabs reloads after clearEpisodes even if the index
     * did not change.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag != null) {
                int clickedTab = (Integer) tag;
                if ((selectedTab != clickedTab) || adapter.hasNoEpisodes()) {
                    selectTab(clickedTab);
                    loadEpisodes();
                }
            }
        }
    };
    /**
     * Ignores rapid repeat taps, then routes by host activity and sourceType; the tag is the
     * episode bound in onBindViewHolder.
     */
    private View.OnClickListener episodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View anchor) {
            if (AppUtils.isFastClick()) {
                return;
            }
            FragmentActivity container = getActivity();
            if (container instanceof DetailActivity) {
                Object tag = anchor.getTag();
                if (tag != null) {
                    ComicDetailEpisodesResult.ComicEpisode episode = (ComicDetailEpisodesResult.ComicEpisode) tag;
                    if (sourceType == 1) {
                        ((DetailActivity) container).openComicEpisode(cartoonId, episode.id, false);
                    } else if (sourceType == 3) {
                        ((DetailActivity) container).openBookEpisode(cartoonId, episode.id);
                    } else if (sourceType == 4) {
                        ((DetailActivity)container).openAudioEpisode(cartoonId, episode.index);
                    } else if (sourceType == 2) {
                        ((DetailActivity) container).openVideoEpisode(cartoonId, episode.index - 1, totalEpisodes, episode.index - 1);
                    }
                    ((DetailActivity) container).trackEvent("click_episode", episode.index);
                }
            } else if ((container instanceof PlayerActivity)) {
                Object tag = anchor.getTag();
                if (tag != null) {
                    ComicDetailEpisodesResult.ComicEpisode episode = (ComicDetailEpisodesResult.ComicEpisode) tag;
                    // Inside the player only video episodes are opened; the other types are only
                    // tracked.
                    if (sourceType == 2) {
                        ((PlayerActivity) container).playVideoEpisode(cartoonId, episode.index - 1, totalEpisodes, episode.index - 1);
                    }
                    ((PlayerActivity) container).trackEvent("click_episode", episode.index);
                }
            }
        }
    };
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View onClickEpisode) {
            // Shows the loading row before reloading the detail when no tabs exist yet, or else
            // the selected tab.
            adapter.setState(1);
            if (tabContainer.getChildCount() == 0) {
                loadDetail();
            } else {
                loadEpisodes();
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments go through newInstance.
     */
    public EpisodeListFragment() {
    }

    // 标签
    private int findTabIndex(int episode) {
                tabTitles = AppUtils.buildEpisodeRanges(maxEpisode, 50, orderType);//主逻辑是构建了标签的范围标题
        if ((tabTitles != null) && (episode > 0)) {
            for (int index = 0; index < tabTitles.length; ++index) {
                String[] range = AppUtils.splitRange(tabTitles[index]);
                // A tab with a single number matches only that episode and puts it at row 0.
                if (range.length == 1) {
                    int num = AppUtils.parseIntOrDefault(range[0], 0);
                    if (episode == num) {
                        selectedOffset = 0;
                        return index;
                    }
                } else {
                    int lower = AppUtils.parseIntOrDefault(range[0], 0);
                    int higher = AppUtils.parseIntOrDefault(range[1], 0);
                    // Ascending range: with lower 51, higher 100 and episode 73, the offset is 73
                    // - 51 = 22.
                    if ((higher > lower) && ((episode >= lower) && (episode <= higher))) {
                        selectedOffset = episode - lower;
                        return index;
                    }

                    // Descending range: with lower 100, higher 51 and episode 73, the offset is
                    // 100 - 73 = 27.
                    if ((higher < lower) && ((episode >= higher) && (episode <= lower))) {
                        selectedOffset = lower - episode;
                        return index;
                    }
                }
            }
        }

        return -1;
    }

    // 获取选中标签的范围以及范围大小
    private void loadEpisodes() {
        // Parses the selected tab's own label back into numbers, so a tab child must exist at
        // selectedTab.
        TextView selectedTabView = (TextView) tabContainer.getChildAt(selectedTab);
        String[] rangeParts = AppUtils.splitRange(selectedTabView.getText().toString());

        int startIndex = 0;
        int count = 0;
        if (rangeParts.length > 0) {
            int num1 = AppUtils.parseIntOrDefault(rangeParts[0], 0);
            if (rangeParts.length == 2) {
                int num2 = AppUtils.parseIntOrDefault(rangeParts[1], 0);
                // Puts the smaller bound first, so a descending tab of 100 and 51 gives start 51
                // and count 100 - 51 + 1 = 50.
                if (num2 > 0 && num2 < num1) {
                    int tmp = num1;
                    num1 = num2;
                    num2 = tmp;
                }
                count = num2 - num1 + 1;
                startIndex = num1;
            } else {
                startIndex = num1;
                count = 1;
            }
        }

        // A start of 0 comes from an empty or unparsable label; nothing is requested and the
        // adapter state is left as it was.
        if (startIndex > 0) {
            adapter.setState(1);
            EpisodeCache.loadEpisodeRange(cartoonId, maxEpisode, startIndex, count, new EpisodeListListener() {
                @Override
                public void onLoadFailed(int start, int loaded) {
                }

                @Override
                public void onEpisodesLoaded(int start, int total, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                    // The fetched page is sorted according to orderType before it is shown.
                    AppUtils.sortEpisodesByNumber(episodes, orderType);
                    if (adapter != null) {
                        adapter.setEpisodes(episodes);
                        int current = adapter.getCurrentEpisode();
                        // 如果传递的提前加载列表包含当前剧集，则保持当前位置
                        if (current < start || current > start + total) {
                            saveTabPosition(0);
                        } else {
                            saveTabPosition(selectedOffset);
                        }
                    }
                }
            });
        }
    }

    // 加载详情
    private void loadDetail() {
        ComicDetailResult result = HttpApi.loadComicDetail(cartoonId);
        if (result == null) {
            result = AppDataCache.getComicDetail(cartoonId);
        }
        if (result != null && result.detail != null) {
            maxEpisode = result.detail.episodesCount;
            totalEpisodes = result.detail.videoId;
            sourceType = result.detail.type;
            refreshEpisodes();
            return;
        }
        HttpApi.fetchComicDetail(cartoonId, true, ErrorCodes.DETAIL, new ResultListener() {
            @Override
            public void onResult(ResponseData response) {
                // The response can arrive after the fragment is detached; getContext is then null
                // and the result is dropped.
                if (getContext() == null) {
                    return;
                }
                if (response.data != null) {
                    ComicDetailResult result = (ComicDetailResult) response.data;
                    if (result.detail != null) {
                        maxEpisode = result.detail.episodesCount;
                        totalEpisodes = result.detail.videoId;
                        sourceType = result.detail.type;
                        refreshEpisodes();
                        return;
                    }
                }
                adapter.setState(2);
            }
        });
    }

    /**
     * Gets the history id list for the current type and hands it to the adapter, which dims rows
     * whose id is in it. Video looks up by totalEpisodes and the others by cartoonId; any other
     * type passes null, so nothing is dimmed.
     */
    private void refreshAdapterData() {
        if (getContext() != null) {
            ArrayList<Integer> downloadedList = null;
            if (sourceType == 1) {
                downloadedList = HistoryDao.getComicEpisodeIds(getContext(), cartoonId);
            }
            if (sourceType == 3) {
                downloadedList = HistoryDao.getBookEpisodeIds(getContext(), cartoonId);
            }
            if (sourceType == 4) {
                downloadedList = HistoryDao.getComicEpisodeRecords(cartoonId);
            }
            if (sourceType == 2) {
                downloadedList = HistoryDao.getVideoEpisodeIds(totalEpisodes);
            }
            if (adapter != null) {
                adapter.setDownloadedIds(downloadedList);
            }
        }
    }

    /**
     * Reads the last position from the history store for the current type and also marks it in the
     * adapter. It returns -1 when there is no record or no context.
     */
    private int getCurrentEpisodeIndex() {
        int episodeNumber = -1;
        if (getContext() != null) {
            if (sourceType == 1) {
                ComicDetailResult.ComicDetail detail = HistoryDao.getComicDetail(getContext(), cartoonId);
                if (detail != null && adapter != null) {
                    episodeNumber = detail.lastNaturalEpisode;
                    adapter.setCurrentEpisode(episodeNumber);
                }
            } else if (sourceType == 3) {
                ComicDetailResult.ComicDetail detail = HistoryDao.queryBookDetail(getContext(), cartoonId, -1);
                if (detail != null && adapter != null) {
                    episodeNumber = detail.lastNaturalEpisode;
                    adapter.setCurrentEpisode(episodeNumber);
                }
            } else if (sourceType == 4) {
                AudioBookHistory record = HistoryDao.getRecord(cartoonId);
                if (record != null && adapter != null) {
                    episodeNumber = record.episodeIndex;
                    adapter.setCurrentEpisode(episodeNumber);
                }
            } else if (sourceType == 2) {
                PlayRecord record = HistoryDao.getVideoDetail(cartoonId, -1);
                if (record != null && adapter != null) {
                    // Video records are zero-based, so videoEpisodeId 4 becomes episode 5 to match
                    // episode.index.
                    episodeNumber = record.videoEpisodeId + 1;
                    adapter.setCurrentEpisode(episodeNumber);
                }
            }
        }

        return episodeNumber;
    }


    /**
     * Recreates one tab view per title and clamps the index, so -1 becomes 0 and 5 with three tabs
     * becomes 2. After 200 ms it clicks that tab, so selection and loading go through
     * tabClickListener. With no titles, the strip stays empty and nothing is loaded.
     */
    private void buildTabs(int tabIndex) {
        tabContainer.removeAllViews();
        if (tabTitles != null && tabTitles.length > 0) {
            for (int index = 0; index < tabTitles.length; ++index) {
                TextView tabView = (TextView)
                        LayoutInflater.from(getContext()).inflate(R.layout.activity_detail_episode_item_tab_view, tabContainer, false);
                tabView.setText(tabTitles[index]);
                tabView.setTag(index);
                tabView.setOnClickListener(tabClickListener);
                tabContainer.addView(tabView);
            }
            int finalTabIndex;
            if (tabIndex < 0) {
                finalTabIndex = 0;
            } else if (tabIndex >= tabTitles.length) {
                finalTabIndex = tabTitles.length - 1;
            } else {
                finalTabIndex = tabIndex;
            }

            if (adapter != null) {
                adapter.setState(1);
            }

            // The click runs on the handler after this method has returned and the new tabs have
            // been added.
            int delay = 200;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabContainer.getChildAt(finalTabIndex).callOnClick();
                }
            }, delay);


        }
    }

    /**
     * Passes the id and sort order as arguments; onActivityCreated reads them back.
     */
    public static EpisodeListFragment newInstance(int cartoonId, int orderType) {
        Bundle args = new Bundle();
        args.putInt("cartoon_id", cartoonId);
        args.putInt("order_type", orderType);
        EpisodeListFragment fragment = new EpisodeListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // 使tab的位置处于屏幕中心，向左或者向右移动一些距离
    private void scrollTabIntoView() {
        if (getContext() == null) {
            return;
        }
        View selectedView = tabContainer.getChildAt(selectedTab);
        if (selectedView != null) {
            int[] location = new int[2];
            selectedView.getLocationOnScreen(location);
            int viewWidth = selectedView.getWidth();
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int centerOffset = location[0] - (screenWidth / 2 - viewWidth / 2);
            tabScrollView.smoothScrollBy(centerOffset, 0);
        }
    }

    /**
     * Places the row at adapter position offset at the top of the list.
     */
    private void saveTabPosition(int offset) {
        layoutManager.scrollToPositionWithOffset(offset, 0);
        layoutManager.setSmoothScrollbarEnabled(true);
    }

    /**
     * Clears the old tab's selected state before selectedTab is overwritten. An index out of range
     * leaves the selection unchanged, but the strip is still re-centered.
     */
    private void selectTab(int tabIndex) {
        if (tabIndex >= 0 && tabIndex < tabContainer.getChildCount()) {
            View selectedView = tabContainer.getChildAt(tabIndex);
            View previousView = tabContainer.getChildAt(selectedTab);
            if (previousView != null) {
                previousView.setSelected(false);
            }
            if (selectedView != null) {
                selectedView.setSelected(true);
            }
            selectedTab = tabIndex;
        }
        scrollTabIntoView();
    }

    /**
     * The order matters: history ids first, then the current episode, which also sets the
     * adapter's marker. findTabIndex has to run before buildTabs because it fills tabTitles.
     */
    private void refreshEpisodes() {
        refreshAdapterData();
        int currentIndex = findTabIndex(getCurrentEpisodeIndex());
        buildTabs(currentIndex);
    }

    @Override
    public void setToggleListener(ToggleListener listener) {
        callback = listener;
    }

    /**
     * 跳转到当前播放位置
     */
    @Override
    public void onPlay() {
        if (getContext() == null) {
            return;
        }
        int currentEpisodeIndex = getCurrentEpisodeIndex();
        int currentIndex = findTabIndex(currentEpisodeIndex);
        if (currentIndex != -1) {
            if (currentIndex != selectedTab) {
                tabContainer.getChildAt(currentIndex).callOnClick();
            } else {
                scrollTabIntoView();
                saveTabPosition(selectedOffset);
            }
        }
    }

    @Override
    public void onRefresh() {
        if (getContext() == null) {
            return;
        }
        if (adapter != null) {
            adapter.clearEpisodes();
        }
        refreshEpisodes();
    }

    @Override
    public void onSeek(int sort) {
        if (getContext() == null) {
            return;
        }
        orderType = sort;
        if (adapter != null) {
            int targetEpisode = sort == 0 ? 1 : maxEpisode;
            adapter.clearEpisodes();
            int tabIndex = findTabIndex(targetEpisode);
            buildTabs(tabIndex);
        }
    }

    @Override
    public void onFinish() {
        if (getContext() == null) {
            return;
        }
        if (episodeRecycler != null) {
            episodeRecycler.smoothScrollToPosition(0);
        }
    }

    @Override
    public void stop() {
        if (episodeRecycler != null) {
            episodeRecycler.stopScroll();
        }
    }

    @Override
    public void dismiss() {
        stop();
    }

    @Override
    // 内容就是个分类recycler，具体内容由adapter负责填充
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Views found in onViewCreated are used here, which the fragment lifecycle runs first.
        // cartoonId defaults to -1 without arguments.
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            cartoonId = args.getInt("cartoon_id", -1);
            orderType = args.getInt("order_type", 0);
        }
        ComicLog.logSilent(TAG, "onActivityCreated: mOrderType = " + orderType);
        layoutManager = new LinearLayoutManager(getContext());
        episodeRecycler.setLayoutManager(layoutManager);
        adapter = new EpisodeAdapter(getContext());
        episodeRecycler.setAdapter(adapter);
        // The loading row stays until the detail arrives.
        adapter.setState(1);
        episodeRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (callback != null) {
                    // canScrollVertically(-1) is false at the top of the list, so the listener
                    // gets true when the list is scrolled fully up.
                    callback.onToggled(!recyclerView.canScrollVertically(-1));
                }
            }
        });
        loadDetail();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ComicLog.logSilent(TAG, "onCreateView: ");
        return inflater.inflate(R.layout.fragment_cartoon_episode_list_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceSate) {
        super.onViewCreated(view, savedInstanceSate);
        ComicLog.logSilent(TAG, "onViewCreated: ");
        tabScrollView = view.findViewById(R.id.episode_top_scroll_bar);
        tabContainer = view.findViewById(R.id.episode_top_bar_container);
        episodeRecycler = view.findViewById(R.id.episode_recycler);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && !scrolledOnce) {
            scrolledOnce = true;
            int delay = 200;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollTabIntoView();
                }
            }, delay);
        }
    }

    /**
     * Exposes this fragment as the callback the player side drives.
     */
    public PlayerCallback asPresenter() {
        return this;
    }

    // ######################
    // #   Inner Classes    #
    // ######################

    private class EpisodeAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private Context context;
        private List<ComicDetailEpisodesResult.ComicEpisode> episodes;
        private List<Integer> downloadedIds;
        private int currentEpisode;
        private int state;

        private int getCurrentEpisode() {
            return currentEpisode;
        }

        /**
         * Linear scan; the Integer is unboxed, so ids are compared by value.
         */
        private boolean containsEpisode(int episodeId) {
            if (downloadedIds != null && !downloadedIds.isEmpty()) {
                for (Integer id : downloadedIds) {
                    if (id == episodeId) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean hasNoEpisodes() {
            return episodes == null || episodes.isEmpty();
        }

        private void setEpisodes(List<ComicDetailEpisodesResult.ComicEpisode> episodes) {
            this.episodes = episodes;
            setState(0);
        }

        private void setDownloadedIds(List<Integer> downloadedIds) {
            this.downloadedIds = downloadedIds;
            setState(0);
        }

        private void setCurrentEpisode(int episode) {
            this.currentEpisode = episode;
            setState(0);
        }

        @Override
        public int getItemCount() {
            // Loading and error states always show exactly one row.
            if (state != 2 && state != 1) {
                return episodes == null ? 0 : episodes.size();
            }
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (state == 0 && (episodes == null || episodes.isEmpty())) {
                return 2;
            }
            return state;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder viewHolder, int position) {
            // Only episode rows need data; the loading and error rows are static.
            if (getItemViewType(position) == 0) {
                ComicDetailEpisodesResult.ComicEpisode episode = (ComicDetailEpisodesResult.ComicEpisode) EpisodeAdapter.this.episodes.get(position);
                EpisodeDetailViewHolder holder = (EpisodeDetailViewHolder) viewHolder;
                if (episode != null) {
                    holder.setCover(episode.imgUrl);
                    holder.setTitle(episode.title);
                    holder.setDate(episode.createdAt);
                    holder.setLikeCount(episode.likeCount);
                    // Rows whose id is in the history list are dimmed, and the row whose index
                    // matches currentEpisode shows the marker icon.
                    holder.setTitleDimmed(containsEpisode(episode.id));
                    holder.setTitleUnlockIconVisible(episode.index == currentEpisode);
                    holder.bindFee(episode.feeInfo);
                    // The tag carries the episode to episodeClickListener.
                    holder.itemView.setTag(episode);
                    holder.itemView.setOnClickListener(episodeClickListener);
                }
            }

        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView;
            switch (viewType) {
                case 0:
                    itemView = LayoutInflater.from(context).inflate(R.layout.episode_poster_list_item_layout, parent, false);
                    return new EpisodeDetailViewHolder(itemView);
                case 1:
                    return new ContainerViewHolder(new LoadingImageView(context));
                case 2:
                    itemView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, parent, false);
                    // The retry button reloads the detail or the selected tab.
                    itemView.findViewById(R.id.list_error_btn).setOnClickListener(retryClickListener);
                    return new BlankViewHolder2(itemView);
                // getItemViewType only returns 0, 1 or 2 for the states set in this file.
                default:
                    return null;
            }
        }

        /**
         * Drops the list and switches to the list state.
         */
        public void clearEpisodes() {
            episodes = null;
            setState(0);
        }

        /**
         * Every state change rebinds the whole list.
         */
        public void setState(int state) {
            this.state = state;
            notifyDataSetChanged();
        }

        private EpisodeAdapter(Context c) {
            context = c;
        }
    }
}
