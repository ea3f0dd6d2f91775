/*
 * Shows a title's episodes as a horizontal row of range tabs above a vertical list, and keeps that
 * list in step with the user's progress. On creation it gets the title detail from
 * HttpApi.loadComicDetail or AppDataCache, or else by an asynchronous fetch, which supplies the
 * episode total, the source type and a video id. refreshEpisodeState then reads history for read
 * markers and the current episode, finds the tab that holds it and rebuilds the tabs. A delayed
 * tab click runs tabClickListener, which selects the tab and loads its episode range from
 * EpisodeCache into the inner adapter. The PlayerCallback methods let a host re-sync, reorder or
 * stop the list, and selectedTab, tabOffset and tabTitles carry state between these steps.
 */
package com.sysato.comic.apps.fragments.episode;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import com.sysato.comic.layouts.viewholders.EpisodeListViewHolder;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailEpisodesResult.ComicEpisode;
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

public class EpisodeListFragment2 extends BaseFragment implements PlayerCallback {
    private static final String logTag = ComicLog.buildTag("EpisodeTitleListFragment");

    /**
     * Sort order passed to AppUtils when building tab titles and sorting loaded episodes; onSeek
     * replaces it, and onSeek treats 0 as the order whose first episode is number 1.
     */
    private int orderType;
    private int cartoonId;


    private HorizontalScrollView tabScrollView;
    private LinearLayout tabContainer;
    private RecyclerView episodeRecyclerView;
    private EpisodeAdapter episodeAdapter;

    private String[] tabTitles;//标签按钮的标题
    private LinearLayoutManager layoutManager;
    /**
     * Ensures the delayed tab-centering in setUserVisibleHint runs only the first time the
     * fragment becomes visible.
     */
    private boolean hasScrolledIntoView = false;

    /**
     * Index of the highlighted tab among tabContainer's children; it starts at 0, so the first tab
     * click after a rebuild is let through only because the episode list is still empty.
     */
    private int selectedTab = 0;
    /**
     * Position of the current episode inside its tab's range, written by findTabForEpisode and
     * later used to scroll the list to that row.
     */
    private int tabOffset = 0;

    /**
     * Episode count, source type (1, 2, 3 or 4, used to pick history tables and open actions) and
     * the detail's videoId, all set when the detail loads.
     */
    private int totalEpisodes;
    private int lastEpisodeIndex;
    private int sourceType;

    /**
     * Told after each list scroll whether the list is at its top.
     */
    private ToggleListener callback;

    /**
     * Rebuilds tabTitles in chunks of 100 for the current orderType, then returns the index of the
     * tab whose range holds episodeIndex, or -1. As a side effect it sets tabOffset to the row
     * inside that tab, counted from the range's first number. For a range splitting into 101 and
     * 200, episode 157 gives offset 56; for 200 and 101, it gives 43. Numbers of 0 or less, such
     * as the -1 from currentEpisodeIndex when there is no history, return -1 at once.
     */
    private int findTabForEpisode(int episodeIndex) {
        tabTitles = AppUtils.buildEpisodeRanges(totalEpisodes, 100, orderType);
        if (tabTitles == null || episodeIndex <= 0) {
            return -1;
        }
        for (int index = 0; index < tabTitles.length; ++index) {
            String title = tabTitles[index];
            String[] range = AppUtils.splitRange(title);
            // A title with a single number matches only that exact episode, and its offset is 0.
            if (range.length == 1) {
                if (episodeIndex == AppUtils.parseIntOrDefault(range[0], 0)) {
                    tabOffset = 0;
                    return index;
                }
            } else {
                int startIndex = AppUtils.parseIntOrDefault(range[0], 0);
                int endIndex = AppUtils.parseIntOrDefault(range[1], 0);
                // Ranges whose two numbers are equal match neither branch, so they never match.
                if (endIndex > startIndex) {
                    if (episodeIndex >= startIndex && episodeIndex <= endIndex) {
                        tabOffset = episodeIndex - startIndex;
                        return index;
                    }
                } else if (endIndex < startIndex) {
                    if (episodeIndex >= endIndex && episodeIndex <= startIndex) {
                        tabOffset = startIndex - episodeIndex;
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Reads the selected tab's own text back into a start and a count, so the label is the only
     * record of which episodes the tab covers.
     */
    private void loadEpisodesForTab() {
        TextView view = (TextView) tabContainer.getChildAt(selectedTab);
        String titleRange = view.getText().toString();
        String[] ranges = AppUtils.splitRange(titleRange);
        int startIndex = 0;
        int episodeCount = 0;
        if (ranges.length > 0) {
            startIndex = AppUtils.parseIntOrDefault(ranges[0], 0);
            episodeCount = 1;
            if (ranges.length == 2) {
                int endIndex = AppUtils.parseIntOrDefault(ranges[1], 0);
                // Descending labels are swapped so that startIndex is the lower number, e.g. "200"
                // and "101" become start 101, end 200, count 100.
                if (endIndex > 0 && endIndex < startIndex) {
                    startIndex = endIndex;
                    endIndex = AppUtils.parseIntOrDefault(ranges[0], 0);
                }
                episodeCount = endIndex - startIndex + 1;
            }
        }
        // A start of 0 or less means the label could not be parsed, and no load is made.
        if (startIndex > 0) {
            episodeAdapter.setViewType(EpisodeAdapter.VIEW_TYPE_LOADING);
            EpisodeCache.loadEpisodeRange(cartoonId, totalEpisodes, startIndex, episodeCount, new EpisodeListListener() {
                @Override
                public void onEpisodesLoaded(int startIndex, int episodeCount, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                    // Episodes come back in cache order and are re-sorted to match the tab order,
                    // so row positions line up with tabOffset.
                    AppUtils.sortEpisodesByNumber(episodes, orderType);
                    if (episodeAdapter != null) {
                        episodeAdapter.setEpisodes(episodes);
                        int episodeIndex = episodeAdapter.getCurrentEpisodeNumber();
                        // Scrolls to the current episode's row only when it lies inside this tab's
                        // range; otherwise the list starts at its first row.
                        if ((episodeIndex >= startIndex) && (episodeIndex < (startIndex + episodeCount))) {
                            saveSelectedIndex(tabOffset);
                        } else {
                            saveSelectedIndex(0);
                        }
                    }
                }

                @Override
                public void onLoadFailed(int start, int count) {
                }
            });
        }
    }

    /**
     * The detail decides everything else: without episodesCount no tabs can be built. Directly
     * available data is used first, and the network fetch runs only when neither the API nor the
     * cache returns it.
     */
    private void loadDetail() {
        ComicDetailResult detail = HttpApi.loadComicDetail(cartoonId);
        if (detail == null) {
            detail = AppDataCache.getComicDetail(cartoonId);
        }
        if (detail != null && detail.detail != null) {
            totalEpisodes = detail.detail.episodesCount;
            lastEpisodeIndex = detail.detail.videoId;
            sourceType = detail.detail.type;
            refreshEpisodeState();
        } else {
            HttpApi.fetchComicDetail(cartoonId, true, ErrorCodes.DEFAULT_ERROR_CODE, new ResultListener() {
                @Override
                public void onResult(ResponseData response) {
                    // The fragment may have been detached before the response arrived, so nothing
                    // is touched then.
                    if (getContext() == null) {
                        return;
                    }
                    if (response.data != null) {
                        ComicDetailResult result = (ComicDetailResult) response.data;
                        if (result.detail != null) {
                            totalEpisodes = result.detail.episodesCount;
                            lastEpisodeIndex = result.detail.videoId;
                            sourceType = result.detail.type;
                            refreshEpisodeState();
                            return;
                        }
                    }
                    // Both a missing payload and a payload without detail show the no-data row,
                    // whose retry button leads back here through retryClickListener.
                    episodeAdapter.setViewType(EpisodeAdapter.VIEW_TYPE_NO_DATA);
                }
            });
        }
    }

    /**
     * Fetches the history ids shown dimmed in the list, choosing the store by sourceType. Any
     * other type leaves the list null, so no row is dimmed. For type 2 the lookup is keyed by
     * lastEpisodeIndex rather than cartoonId.
     */
    private void loadMarkedEpisodes() {
        if (getContext() == null) {
            return;
        }

        List<Integer> episodes = null;
        if (sourceType == 1) {
            episodes = HistoryDao.getComicEpisodeIds(getContext(), cartoonId);
        } else if (sourceType == 3) {
            episodes = HistoryDao.getBookEpisodeIds(getContext(), cartoonId);
        } else if (sourceType == 4) {
            episodes = HistoryDao.getComicEpisodeRecords(cartoonId);
        } else if (sourceType == 2) {
            episodes = HistoryDao.getVideoEpisodeIds(lastEpisodeIndex);
        }

        if (episodeAdapter != null) {
            episodeAdapter.setMarkedEpisodes(episodes);
        }
    }

    /**
     * Returns the 1-based number of the last opened episode from history, or -1 when there is no
     * context, no record or an unknown type. It also stores that number in the adapter, which
     * later marks the matching row and decides the initial scroll in loadEpisodesForTab.
     */
    private int currentEpisodeIndex() {
        if (getContext() == null) {
            return -1;
        }
        int index = -1;
        if (sourceType == 1) {
            ComicDetailResult.ComicDetail detail = HistoryDao.getComicDetail(getContext(), cartoonId);
            if (detail != null && episodeAdapter != null) {
                index = detail.lastEpisode;
                episodeAdapter.setCurrentEpisodeNumber(index);
            }
        } else if (sourceType == 3) {
            ComicDetailResult.ComicDetail detail = HistoryDao.queryBookDetail(getContext(), cartoonId, -1);
            if (detail != null && episodeAdapter != null) {
                index = detail.lastEpisode;
                episodeAdapter.setCurrentEpisodeNumber(index);
            }
        } else if (sourceType == 4) {
            AudioBookHistory record = HistoryDao.getRecord(cartoonId);
            if (record != null && episodeAdapter != null) {
                index = record.episodeIndex;
                episodeAdapter.setCurrentEpisodeNumber(index);
            }
        } else if (sourceType == 2) {
            PlayRecord record = HistoryDao.getVideoDetail(cartoonId, -1);
            if (record != null && episodeAdapter != null) {
                // Video records keep a zero-based episode id, so 4 becomes episode 5 here;
                // episodeClickListener subtracts 1 again when opening video.
                index = record.videoEpisodeId + 1;
                episodeAdapter.setCurrentEpisodeNumber(index);
            }
        }

        return index;
    }

    /**
     * Replaces all tabs with one TextView per entry of tabTitles, tagged with its index for
     * tabClickListener. An out-of-range selectedIndex is clamped, so -1 selects the first tab and
     * a too-large index the last. When tabTitles is empty no tab is added and nothing is loaded.
     */
    private void buildTabs(final int selectedIndex) {
        tabContainer.removeAllViews();
        if (tabTitles != null && tabTitles.length > 0) {
            for (int index = 0, length = tabTitles.length; index < length; ++index) {
                TextView tabButton = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.activity_detail_episode_item_tab_view, tabContainer, false);
                tabButton.setText(tabTitles[index]);
                tabButton.setTag(index);
                tabButton.setOnClickListener(tabClickListener);

                tabContainer.addView(tabButton);
            }
            int target = selectedIndex;
            if (target < 0) {
                target = 0;
            } else if (target >= tabTitles.length) {
                target = tabTitles.length - 1;
            }
            if (episodeAdapter != null) {
                episodeAdapter.setViewType(EpisodeAdapter.VIEW_TYPE_LOADING);
            }
            final int indexPos = target;
            // Selection and loading happen through a simulated click after 200 ms instead of a
            // direct call, so they follow the same path as a user tap.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabContainer.getChildAt(indexPos).callOnClick();
                }
            }, 200);
        }
    }

    /**
     * The argument keys must match those read in onActivityCreated.
     */
    public static EpisodeListFragment2 newInstance(int cartoonId, int orderType) {
        Bundle args = new Bundle();
        args.putInt("cartoon_id", cartoonId);
        args.putInt("order_type", orderType);
        EpisodeListFragment2 episodeListFragment = new EpisodeListFragment2();
        episodeListFragment.setArguments(args);
        return episodeListFragment;
    }

    /**
     * Scrolls the tab bar so the selected tab is centered on the screen. The distance is the tab's
     * screen x minus the gap that centering would leave on its left, e.g. screen 1080, tab width
     * 200 at x 900 gives 900 - (540 - 100) = 460 pixels to the right.
     */
    private void scrollTabIntoView() {
        if (getContext() == null) {
            return;
        }
        View tabChild = tabContainer.getChildAt(selectedTab);
        if (tabChild != null) {
            int[] location = new int[2];
            tabChild.getLocationOnScreen(location);
            int parentWidth = tabChild.getWidth();
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;// 屏幕宽度（像素）
            int target = location[0] - (screenWidth / 2 - parentWidth / 2);
            tabScrollView.smoothScrollBy(target, 0);
        }
    }

    /**
     * Scrolls the episode list so the row at offset sits at the top.
     */
    private void saveSelectedIndex(int offset) {
        layoutManager.scrollToPositionWithOffset(offset, 0);
        layoutManager.setSmoothScrollbarEnabled(true);
    }

    /**
     * Moves the highlight only for a valid index; an invalid index keeps the old selection but
     * still re-centers the tab bar.
     */
    private void selectTab(final int index) {
        if ((index >= 0) && (index < tabContainer.getChildCount())) {
            View tabView = tabContainer.getChildAt(index);
            View currentTab = tabContainer.getChildAt(selectedTab);
            if (currentTab != null) {
                currentTab.setSelected(false);
            }
            if (tabView != null) {
                tabView.setSelected(true);
            }
            selectedTab = index;
        }
        scrollTabIntoView();
    }

    /**
     * Order matters: the current episode must be stored in the adapter and findTabForEpisode must
     * refresh tabTitles and tabOffset before buildTabs reads them.
     */
    private void refreshEpisodeState() {
        loadMarkedEpisodes();
        int episodeIndex = findTabForEpisode(currentEpisodeIndex());
        buildTabs(episodeIndex);
    }

    /**
     * Views from onViewCreated already exist here, so the list can be wired before loadDetail,
     * whose callbacks use the adapter. A missing cartoon_id falls back to -1.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            cartoonId = arguments.getInt("cartoon_id", -1);
            orderType = arguments.getInt("order_type", 0);
        }

        ComicLog.logSilent(logTag, "onActivityCreated: mOrderType = " + orderType);

        layoutManager = new LinearLayoutManager(getContext());
        episodeRecyclerView.setLayoutManager(layoutManager);
        episodeAdapter = new EpisodeAdapter(getContext());
        episodeRecyclerView.setAdapter(episodeAdapter);
        episodeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (callback != null) {
                    // canScrollVertically(-1) is false only at the top, so the listener is told
                    // true when the list is scrolled fully up.
                    boolean canScrollVertically = recyclerView.canScrollVertically(-1);
                    callback.onToggled(!canScrollVertically);
                }
            }
        });

        loadDetail();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ComicLog.logSilent(logTag, "onCreateView: ");
        return inflater.inflate(R.layout.fragment_cartoon_episode_list_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ComicLog.logSilent(logTag, "onViewCreated: ");
        tabScrollView = (HorizontalScrollView) view.findViewById(R.id.episode_top_scroll_bar);
        tabContainer = (LinearLayout) view.findViewById(R.id.episode_top_bar_container);
        episodeRecyclerView = (RecyclerView) view.findViewById(R.id.episode_recycler);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The 200 ms delay gives the tab row time to lay out, since the centering math uses
        // on-screen positions and widths.
        if (isVisibleToUser && !hasScrolledIntoView) {
            hasScrolledIntoView = true;
            handler.postDelayed(new Runnable() {
                public void run() {
                    scrollTabIntoView();
                }
            }, 200);
        }
    }

    @Override
    public void setToggleListener(ToggleListener callback) {
        this.callback = callback;
    }

    public PlayerCallback asEpisodeListView() {
        return this;
    }

    /**
     * Re-syncs with the playing episode: if it lies in another tab that tab is clicked, loading
     * its range; if it is in the current tab, the list just scrolls to tabOffset. Nothing happens
     * when the episode cannot be placed.
     */
    @Override
    public void onPlay() {
        if (getContext() == null) {
            return;
        }

        int episodeIndex = findTabForEpisode(currentEpisodeIndex());
        if (episodeIndex == -1) {
            return;
        }

        if (episodeIndex != selectedTab) {
            tabContainer.getChildAt(episodeIndex).callOnClick();
        } else {
            scrollTabIntoView();
            saveSelectedIndex(tabOffset);
        }
    }

    /**
     * Clearing the episodes first lets the delayed tab click reload even the tab that is already
     * selected.
     */
    @Override
    public void onRefresh() {
        if (getContext() == null) {
            return;
        }
        if (episodeAdapter != null) {
            episodeAdapter.clearEpisodes();
        }
        refreshEpisodeState();
    }

    /**
     * Applies a new sort order and jumps to the first episode in that order: number 1 for order 0,
     * otherwise the last episode. findTabForEpisode rebuilds the titles with the new order before
     * the tabs are recreated.
     */
    @Override
    public void onSeek(int order) {
        if (getContext() == null) {
            return;
        }
        this.orderType = order;
        if (episodeAdapter == null) {
            return;
        }
        int episodeIndex;
        if (orderType == 0) {
            episodeIndex = 1;
        } else {
            episodeIndex = totalEpisodes;
        }
        episodeAdapter.clearEpisodes();
        int episodeNumber = findTabForEpisode(episodeIndex);
        buildTabs(episodeNumber);
    }

    /**
     * Scrolls the episode list back to its first row.
     */
    @Override
    public void onFinish() {
        if (getContext() == null) {
            return;
        }
        if (episodeRecyclerView != null) {
            episodeRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void stop() {
        if (episodeRecyclerView != null) {
            episodeRecyclerView.stopScroll();
        }
    }

    @Override
    public void dismiss() {
        stop();
    }

    /**
     * Reloads only on a change of tab or when the list is empty; this is what lets buildTabs'
     * delayed click load the first tab, whose index equals the initial selectedTab.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                int index = (Integer) tag;
                if ((selectedTab != index) || episodeAdapter.isEpisodeListEmpty()) {
                    selectTab(index);
                    loadEpisodesForTab();
                }
            }
        }
    };

    private View.OnClickListener episodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeated taps within AppUtils' fast-click window are ignored, so an episode is not
            // opened twice.
            if (AppUtils.isFastClick()) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity instanceof DetailActivity) {
                Object tag = v.getTag();
                if (tag != null) {
                    ComicEpisode episode = (ComicEpisode) tag;
                    // The row tag set in onBindViewHolder carries the episode. Comics and books
                    // open by episode id, audio by its 1-based index, and video by the index minus
                    // 1.
                    if (sourceType == 1) {
                        ((DetailActivity) activity).openComicEpisode(cartoonId, episode.id, false);
                    } else if (sourceType == 3) {
                        ((DetailActivity) activity).openBookEpisode(cartoonId, episode.id);
                    } else if (sourceType == 4) {
                        ((DetailActivity) activity).openAudioEpisode(cartoonId, episode.index);
                    } else if (sourceType == 2) {
                        ((DetailActivity) activity).openVideoEpisode(cartoonId, episode.index - 1, lastEpisodeIndex, episode.index - 1);
                    }
                    ((DetailActivity) activity).trackEvent("click_episode", episode.index);
                }
            } else if (activity instanceof PlayerActivity) {
                Object tag = v.getTag();
                if (tag != null) {
                    ComicEpisode episode = (ComicEpisode) tag;
                    // In the player only video episodes are opened, but the click event is tracked
                    // for every source type.
                    if (sourceType == 2) {
                        ((PlayerActivity) activity).playVideoEpisode(cartoonId, episode.index - 1, lastEpisodeIndex, episode.index - 1);
                    }
                    ((PlayerActivity) activity).trackEvent("click_episode", episode.index);
                }
            }
        }
    };

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 恢复加载中状态
            episodeAdapter.setViewType(EpisodeAdapter.VIEW_TYPE_LOADING);
            // With no tabs the detail never loaded, so the whole sequence restarts; otherwise only
            // the selected tab's range is fetched again.
            if (tabContainer.getChildCount() == 0) {
                loadDetail();
            } else {
                loadEpisodesForTab();
            }
        }
    };

    /**
     * Shows one of three modes: episode rows, or a single loading or no-data row. The mode is the
     * viewType field, and each setter ends with a full notifyDataSetChanged.
     */
    private class EpisodeAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int VIEW_TYPE_NORMAL = 0;
        private static final int VIEW_TYPE_LOADING = 1;
        private static final int VIEW_TYPE_NO_DATA = 2;

        private Context context;
        private List<ComicEpisode> episodes;
        private List<Integer> markedEpisodeIds;
        private int currentEpisodeNumber;
        private int viewType;

        private EpisodeAdapter(Context context) {
            this.context = context;
        }

        /**
         * 返回需要播放的章节索引，1开始
         */
        private int getCurrentEpisodeNumber() {
            return currentEpisodeNumber;
        }

        /**
         * Matches by episode id with a linear scan of the history ids.
         */
        private boolean isMarked(int episodeId) {
            if (markedEpisodeIds == null || markedEpisodeIds.isEmpty()) {
                return false;
            }
            for (Integer item : markedEpisodeIds) {
                if (item == episodeId) {
                    return true;
                }
            }
            return false;
        }

        private boolean isEpisodeListEmpty() {
            return episodes == null || episodes.isEmpty();
        }

        @Override
        public int getItemCount() {
            // The loading and no-data modes always show exactly one placeholder row.
            if (viewType == VIEW_TYPE_NO_DATA || viewType == VIEW_TYPE_LOADING) {
                return 1;
            }
            return episodes == null ? 0 : episodes.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (viewType == VIEW_TYPE_NORMAL) {
                // Normal mode with no episodes shows the no-data row with its retry button.
                if (episodes == null || episodes.isEmpty()) {
                    return VIEW_TYPE_NO_DATA;
                }
            }
            return viewType;
        }

        private void setEpisodes(List<ComicEpisode> episodes) {
            this.episodes = episodes;
            setViewType(VIEW_TYPE_NORMAL);
        }

        private void setMarkedEpisodes(List<Integer> markedEpisodeIds) {
            this.markedEpisodeIds = markedEpisodeIds;
            // Setting marks or the current number also switches to normal mode, which shows
            // no-data while the list is empty; buildTabs sets loading again right after
            // refreshEpisodeState calls these.
            setViewType(VIEW_TYPE_NORMAL);
        }

        private void setCurrentEpisodeNumber(int episodeIndex) {
            this.currentEpisodeNumber = episodeIndex;
            setViewType(VIEW_TYPE_NORMAL);
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            // Only normal rows need data; placeholder rows are fully set up in onCreateViewHolder.
            int viewType = getItemViewType(position);
            if (viewType == VIEW_TYPE_NORMAL) {
                EpisodeListViewHolder episodeHolder = (EpisodeListViewHolder) holder;
                ComicEpisode episode = episodes.get(position);
                if (episode != null) {
                    episodeHolder.setTitle(episode.title);
                    episodeHolder.setNewVisible(false);
                    episodeHolder.setDate(episode.createdAt);
                    // Episodes found in history are dimmed, and the row whose index equals the
                    // current episode number shows the unlock icon.
                    episodeHolder.setTitleDimmed(isMarked(episode.id));
                    episodeHolder.setTitleUnlockIconVisible(episode.index == currentEpisodeNumber);
                    episodeHolder.itemView.setTag(episode);
                    episodeHolder.itemView.setOnClickListener(episodeClickListener);
                    episodeHolder.bindFee(episode.feeInfo);
                }
            }
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_NORMAL) {
                View child = LayoutInflater.from(context).inflate(R.layout.episode_title_list_item_layout, parent, false);
                return new EpisodeListViewHolder(child);
            } else if (viewType == VIEW_TYPE_LOADING) {
                LoadingImageView image = new LoadingImageView(context);
                return new ContainerViewHolder(image);
            } else if (viewType == VIEW_TYPE_NO_DATA) {
                View child = LayoutInflater.from(context).inflate(R.layout.list_error_layout, parent, false);
                // The retry button is wired when the row is created, so each no-data row routes
                // back to retryClickListener.
                child.findViewById(R.id.list_error_btn).setOnClickListener(retryClickListener);
                return new BlankViewHolder2(child);
            }
            return null;
        }

        /**
         * Dropping the list makes isEpisodeListEmpty true, which lets tabClickListener reload the
         * same tab.
         */
        public void clearEpisodes() {
            episodes = null;
            setViewType(VIEW_TYPE_LOADING);
        }

        public void setViewType(int viewType) {
            this.viewType = viewType;
            notifyDataSetChanged();
        }

    }
}
