/*
 * Shows a content item's episodes as a grid of numbered buttons, grouped under a horizontal row of
 * range tabs. onViewCreated binds the views, then onActivityCreated reads the arguments, builds
 * the four-column grid and adapter, and calls loadDetail. loadDetail takes the episode count,
 * videoId and videoType from a loaded or cached detail, or fetches it, then calls refreshEpisodes.
 * refreshEpisodes marks watched episodes, finds the last played one, and builds the tabs with that
 * episode's tab chosen; a delayed click on that tab selects it and loads its episodes. Button taps
 * open the episode in the host activity according to videoType, and the PlayerCallback methods let
 * a player move the tabs, reload or stop scrolling.
 */
package com.sysato.comic.apps.fragments.episode;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.player.PlayRecord;
import com.bravovio.web.ResultListener;
import com.bravovio.web.ResponseData;

import app.config.ErrorCodes;
import app.cache.EpisodeCache;
import app.selection.AppUtils;
import app.player.callback.EpisodeListListener;
import app.player.callback.PlayerCallback;
import app.player.callback.ToggleListener;

import java.util.ArrayList;
import java.util.List;

public class EpisodeButtonListFragment
        extends BaseFragment
        implements PlayerCallback
{
    /**
     * Used only for the silent lifecycle log lines below.
     */
    private static final String TAG = ComicLog.buildTag("EpisodeButtonListFragment");
    /**
     * Index of the child in tabContainer whose range fills the grid. retryClickListener also uses
     * it to tell whether any tabs were built.
     */
    private int selectedTab = 0;
    /**
     * Makes the tab-centering scroll in setUserVisibleHint run only the first time the fragment
     * becomes visible.
     */
    private boolean hasScrolledOnce = false;
    private int mCartoonId;
    private int mOrderType;
    /**
     * Tab labels. Each findTabIndex call rebuilds them, and buildTabs only reads them, so
     * findTabIndex must run before buildTabs; refreshEpisodes and onSeek get this order by nesting
     * the calls.
     */
    private String[] episodeRanges;
    private int videoId;
    /**
     * Taken from detail.type. The values 1 to 4 pick the activity method that opens an episode,
     * the history query for watched episodes, and the record used for the played episode.
     */
    private int videoType;
    private int episodesCount;
    private HorizontalScrollView scrollBar;
    private LinearLayout tabContainer;
    private RecyclerView recyclerView;
    private EpisodeAdapter adapter;
    private ToggleListener scrollListener;
    /**
     * The tag is the tab index that buildTabs sets. A reload happens when the tab changes or when
     * the grid has no episodes, so tapping the current tab after a clear still loads it. The
     * delayed click in buildTabs also comes through here.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Object tag = view.getTag();
            if (tag != null)
            {
                int tab = ((Integer)tag).intValue();
                // adapter.isEmpty is true after clearEpisodes, so onRefresh and onSeek still
                // reload when the chosen tab index is unchanged.
                if ((selectedTab != tab) || (adapter.isEmpty()))
                {
                    selectTab(tab);
                    loadEpisodes();
                }
            }
        }
    };
    private View.OnClickListener episodeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Drops rapid repeat taps so one episode is not opened twice.
            if (AppUtils.isFastClick()) {
                return;
            }
            FragmentActivity activity = getActivity();
            if ((activity instanceof DetailActivity))
            {
                DetailActivity detailActivity = (DetailActivity)activity;
                Object tag = view.getTag();
                if (tag != null)
                {
                    // onBindViewHolder sets the bound episode as the tag, so the tag is always a
                    // ComicEpisode here.
                    ComicDetailEpisodesResult.ComicEpisode episode = (ComicDetailEpisodesResult.ComicEpisode)tag;
                    if (videoType == 1)
                    {
                        detailActivity.openComicEpisode(mCartoonId, episode.id, false);
                    }
                    else if (videoType == 3)
                    {
                        detailActivity.openBookEpisode(mCartoonId, episode.id);
                    }
                    else if (videoType == 4)
                    {
                        detailActivity.openAudioEpisode(mCartoonId, episode.index);
                    }
                    else if (videoType == 2)
                    {
                        // Video episodes are addressed from zero, so the button labelled 3 passes
                        // 2 in both index arguments.
                        detailActivity.openVideoEpisode(mCartoonId, episode.index - 1, videoId, episode.index - 1);
                    }
                    detailActivity.trackEvent("click_episode", episode.index);
                }
            }
            else if ((activity instanceof PlayerActivity))
            {
                // Inside the player only video episodes are started, but every tap is still
                // tracked.
                PlayerActivity playerActivity = (PlayerActivity)activity;
                Object tag = view.getTag();
                if (tag != null)
                {
                    ComicDetailEpisodesResult.ComicEpisode episode = (ComicDetailEpisodesResult.ComicEpisode)tag;
                    if (videoType == 2)
                    {
                        playerActivity.playVideoEpisode(mCartoonId, episode.index - 1, videoId, episode.index - 1);
                    }
                    playerActivity.trackEvent("click_episode", episode.index);
                }
            }
        }
    };
    private View.OnClickListener retryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The loading row shows first, in place of the error row that offered this button.
            adapter.setViewMode(1);
            // Without tabs the detail never loaded, so the whole detail is requested again.
            if (tabContainer.getChildAt(selectedTab) == null)
            {
                loadDetail();
                return;
            }
            loadEpisodes();
        }
    };

    /**
     * Rebuilds episodeRanges and returns the index of the label that contains episodeNumber. A
     * one-part label must equal the number; a two-part label matches inclusively in either
     * direction. For example, parts "40" and "21" give last < first, so 25 matches. The method
     * returns -1 when the ranges are null, the number is zero or less, or no label matches.
     * buildTabs turns -1 into the first tab, and onPlay ignores it.
     */
    private int findTabIndex(int episodeNumber)
    {
        episodeRanges = AppUtils.buildEpisodeRanges(episodesCount, 20, mOrderType);

        if (episodeRanges == null) {
            return -1;
        }
        if (episodeNumber > 0)
        {
            for (int i = 0; i < episodeRanges.length; i++)
            {
                // Labels are parsed with a default of 0, so a part that is not a number reads as
                // 0.
                String[] range = AppUtils.splitRange(episodeRanges[i]);
                if (range.length == 1)
                {
                    if (episodeNumber == AppUtils.parseIntOrDefault(range[0], 0)) {
                        return i;
                    }
                }
                else
                {
                    int first = AppUtils.parseIntOrDefault(range[0], 0);
                    int last = AppUtils.parseIntOrDefault(range[1], 0);
                    if ((last > first) && (episodeNumber >= first) && (episodeNumber <= last)) {
                        return i;
                    }
                    if ((last < first) && (episodeNumber >= last) && (episodeNumber <= first)) {
                        return i;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Turns the selected tab's label into a start episode and a count, then loads that slice. For
     * example, "21" and "40" give start 21 and count 20; "40" and "21" are swapped to the same
     * values; a single "7" gives start 7 and count 1. Nothing loads when start stays 0, as with an
     * empty or unparsable label. A tab child must exist at selectedTab.
     */
    private void loadEpisodes()
    {
        TextView tab = (TextView)tabContainer.getChildAt(selectedTab);
        String[] range = AppUtils.splitRange(tab.getText().toString());
        int start = 0;
        int count;
        // A tab holds either one episode number or a range that may run in either direction.
        if (range.length > 0)
        {
            int first = AppUtils.parseIntOrDefault(range[0], 0);
            if (range.length == 2)
            {
                int last = AppUtils.parseIntOrDefault(range[1], 0);
                int end;
                // Only a positive second part is swapped in, so start becomes the lower number for
                // descending labels.
                if ((last > 0) && (last < first))
                {
                    start = last;
                    end = first;
                }
                else
                {
                    start = first;
                    end = last;
                }
                count = end - start + 1;
            }
            else
            {
                start = first;
                count = 1;
            }
        }
        else
        {
            count = 0;
        }
        if (start > 0)
        {
            adapter.setViewMode(1);
            // The slice comes back sorted by mOrderType before it reaches the grid. onLoadFailed
            // does nothing, so the loading row set just before stays on screen.
            EpisodeCache.loadEpisodeRange(mCartoonId, episodesCount, start, count, new EpisodeListListener()
            {
                @Override
                public void onEpisodesLoaded(int first, int size, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes)
                {
                    AppUtils.sortEpisodesByNumber(episodes, mOrderType);
                    // The callback can arrive later, so the adapter is checked again before use.
                    if (adapter != null) {
                        adapter.setEpisodes(episodes);
                    }
                }

                @Override
                public void onLoadFailed(int first, int size) {}
            });
        }
    }

    /**
     * Tries the result of HttpApi.loadComicDetail first, then AppDataCache. If either has a
     * detail, the fields are set and the list is refreshed at once. Otherwise the detail is
     * fetched with a callback that does the same or shows the error row.
     */
    private void loadDetail()
    {
        ComicDetailResult detailResult = HttpApi.loadComicDetail(mCartoonId);

        if (detailResult == null) {
            detailResult = AppDataCache.getComicDetail(mCartoonId);
        }
        if ((detailResult != null) && (detailResult.detail != null))
        {
            episodesCount = detailResult.detail.episodesCount;
            videoId = detailResult.detail.videoId;
            videoType = detailResult.detail.type;
            refreshEpisodes();
        }
        else
        {
            HttpApi.fetchComicDetail(mCartoonId, true, ErrorCodes.DETAIL_REQUEST, new ResultListener()
            {
                @Override
                public void onResult(ResponseData response)
                {
                    // The response can arrive after the fragment has detached. A null context
                    // stops the callback before it touches views.
                    if (getContext() == null) {
                        return;
                    }
                    Object data = response.data;
                    if (data != null)
                    {
                        ComicDetailResult result = (ComicDetailResult)data;
                        if (result.detail != null)
                        {
                            episodesCount = result.detail.episodesCount;
                            videoId = result.detail.videoId;
                            videoType = result.detail.type;
                            refreshEpisodes();
                            return;
                        }
                    }
                    // No data or no detail shows the error row, whose button calls
                    // retryClickListener, which calls loadDetail again because no tabs exist.
                    adapter.setViewMode(2);
                }
            });
        }
    }

    /**
     * Picks the watched-episode history query by videoType and passes the list to the adapter,
     * whose isWatched compares it with button numbers. The video query uses videoId where the
     * others use mCartoonId. An unknown type passes null, so no button is marked. Nothing happens
     * while detached.
     */
    private void updateEpisodeList()
    {
        Context context = getContext();
        ArrayList<Integer> watched;
        if (context != null)
        {
            if (videoType == 1) {
                watched = HistoryDao.getComicEpisodeIds(context, mCartoonId);
            }

            else if (videoType == 3) {
                watched = HistoryDao.getBookEpisodeIds(context, mCartoonId);
            }

            else if (videoType == 4) {
                watched = HistoryDao.getComicEpisodeRecords(mCartoonId);
            }

            else if (videoType == 2) {
                watched = HistoryDao.getVideoEpisodeIds(videoId);
            }
            else watched = null;

            if (adapter != null) {
                adapter.setWatchedNumbers(watched);
            }
        }
    }

    // Returns the last played episode number for the current content type, or -1.
    private int resolvePlayingIndex()
    {
        // Each branch also sends the number to the adapter as selectedNumber, which highlights the
        // playing button. With no record, -1 is returned and the adapter keeps its earlier
        // selectedNumber.
        Context context = getContext();
        int playing = -1;
        if (context != null)
        {
            if (videoType == 1)
            {
                ComicDetailResult.ComicDetail detail = HistoryDao.getComicDetail(getContext(), mCartoonId);
                if ((detail != null) && (adapter != null))
                {
                    playing = detail.lastNaturalEpisode;
                    adapter.setSelectedNumber(playing);
                }
            }
            else if (videoType == 3)
            {
                ComicDetailResult.ComicDetail detail = HistoryDao.queryBookDetail(getContext(), mCartoonId, -1);
                if ((detail != null) && (adapter != null))
                {
                    playing = detail.lastNaturalEpisode;
                    adapter.setSelectedNumber(playing);
                }
            }
            else if (videoType == 4)
            {
                AudioBookHistory record = HistoryDao.getRecord(mCartoonId);
                if ((record != null) && (adapter != null))
                {
                    playing = record.episodeIndex;
                    adapter.setSelectedNumber(playing);
                }
            }
            else if (videoType == 2)
            {
                PlayRecord record = HistoryDao.getVideoDetail(mCartoonId, -1);
                if ((record != null) && (adapter != null))
                {
                    int episodeId = record.videoEpisodeId;
                    // The video record is counted from zero, so a stored 4 means the button
                    // labelled 5.
                    playing = episodeId + 1;
                    adapter.setSelectedNumber(episodeId + 1);
                }
            }
        }
        return playing;
    }

    /**
     * Replaces the tabs with one TextView per range label, each tagged with its index. The
     * requested index is clamped into range. The grid shows the loading row, and 200 ms later the
     * chosen tab is clicked, so selection and loading go through tabClickListener. With no labels
     * the container stays empty and nothing is clicked.
     */
    private void buildTabs(int index)
    {
        tabContainer.removeAllViews();

        if ((episodeRanges != null) && (episodeRanges.length > 0))
        {
            int length = episodeRanges.length;
            for (int i = 0; i < length; i++)
            {
                TextView tabView = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.activity_detail_episode_item_tab_view, tabContainer, false);
                tabView.setText(episodeRanges[i]);
                tabView.setTag(Integer.valueOf(i));
                tabView.setOnClickListener(tabClickListener);
                tabContainer.addView(tabView);
            }
            // findTabIndex returns -1 when nothing matches, which lands here on the first tab; an
            // index past the end becomes the last tab.
            if (index < 0) {
                index = 0;
            } else if (index >= episodeRanges.length) {
                index = episodeRanges.length - 1;
            }
            if (adapter != null) {
                adapter.setViewMode(1);
            }
            // The runnable needs a final copy of the clamped index.
            final int selected = index;
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    tabContainer.getChildAt(selected).callOnClick();
                }
            }, 200L);
        }
    }

    /**
     * Stores the two values that onActivityCreated reads back with the same keys.
     */
    public static EpisodeButtonListFragment newInstance(int cartoonId, int orderType)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("cartoon_id", cartoonId);
        bundle.putInt("order_type", orderType);
        EpisodeButtonListFragment fragment = new EpisodeButtonListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    // Scrolls the tab bar so that the selected tab sits in the middle of the screen.
    private void scrollToSelectedTab()
    {
        if (getContext() == null) {
            return;
        }
        View tabView = tabContainer.getChildAt(selectedTab);
        if (tabView == null) {
            return;
        }
        // dx is the tab's left edge on screen minus the left edge that would center it. For
        // example, with a 1080-pixel screen, half is 540; a 200-pixel tab at x=900 should start at
        // 440, so dx is 460 and the bar scrolls right.
        int[] location = new int[2];
        tabView.getLocationOnScreen(location);
        int width = tabView.getWidth();
        int halfScreen = getContext().getResources().getDisplayMetrics().widthPixels / 2;
        int dx = location[0] - (halfScreen - width / 2);
        scrollBar.smoothScrollBy(dx, 0);
    }

    /**
     * Moves the selected state from the old tab view to the new one. An out-of-range index leaves
     * selectedTab unchanged, but the bar is still scrolled to the current tab.
     */
    private void selectTab(int tab)
    {
        if ((tab >= 0) && (tab < tabContainer.getChildCount()))
        {
            View newView = tabContainer.getChildAt(tab);
            View oldView = tabContainer.getChildAt(selectedTab);
            if (oldView != null) {
                oldView.setSelected(false);
            }
            if (newView != null) {
                newView.setSelected(true);
            }
            selectedTab = tab;
        }

        scrollToSelectedTab();
    }

    /**
     * Watched marks go first. resolvePlayingIndex then sets the highlight and supplies the episode
     * whose tab findTabIndex finds, and findTabIndex refreshes episodeRanges right before
     * buildTabs reads them.
     */
    private void refreshEpisodes()
    {
        updateEpisodeList();
        buildTabs(findTabIndex(resolvePlayingIndex()));
    }

    @Override
    public void setToggleListener(ToggleListener listener)
    {
        scrollListener = listener;
    }

    /**
     * Finds the played episode again. If it is under another tab, that tab is clicked so the grid
     * follows the player. If it is under the current tab, only the highlight changes, through
     * resolvePlayingIndex.
     */
    @Override
    public void onPlay()
    {
        if (getContext() == null) {
            return;
        }
        int tab = findTabIndex(resolvePlayingIndex());
        if (tab == -1) {
            return;
        }
        if (tab != selectedTab) {
            tabContainer.getChildAt(tab).callOnClick();
        }
    }

    /**
     * Empties the grid first, so the tab click from buildTabs reloads even if the same tab is
     * chosen.
     */
    @Override
    public void onRefresh()
    {
        if (getContext() == null) {
            return;
        }
        if (adapter != null) {
            adapter.clearEpisodes();
        }
        refreshEpisodes();
    }

    /**
     * Stores the new order and rebuilds the tabs, choosing the tab with episode 1 for order 0 or
     * the last episode otherwise. This runs only once the adapter exists, that is, after
     * onActivityCreated.
     */
    @Override
    public void onSeek(int orderType)
    {
        if (getContext() == null) {
            return;
        }
        mOrderType = orderType;
        if (adapter != null)
        {
            int episodeNumber = orderType == 0 ? 1 : episodesCount;
            adapter.clearEpisodes();
            buildTabs(findTabIndex(episodeNumber));
        }
    }

    @Override
    public void onFinish()
    {
        if (getContext() == null) {
            return;
        }
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void stop()
    {
        if (recyclerView != null)
        {
            recyclerView.stopScroll();
        }
    }

    @Override
    public void dismiss()
    {
        stop();
    }

    /**
     * Runs after onViewCreated, so recyclerView, tabContainer and scrollBar are already bound.
     * Without arguments, the fields keep their defaults of 0.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            mCartoonId = arguments.getInt("cartoon_id", -1);
            mOrderType = arguments.getInt("order_type", 0);
        }
        ComicLog.logSilent(TAG, "onActivityCreated: mOrderType = " + mOrderType);

        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new EpisodeSpacingDecoration(getContext()));

        // An episode button takes one of the four columns. The loading and error rows take all
        // four, so they span the full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                if (adapter.getItemViewType(position) == 0) {
                    return 1;
                }
                return 4;
            }
        });

        int padding = (int)getResources().getDimension(R.dimen.padding_5_size);
        recyclerView.setPadding(padding, 0, padding, 0);

        adapter = new EpisodeAdapter(getContext());
        recyclerView.setAdapter(adapter);
        adapter.setViewMode(1);

        // Reports on each scroll whether the grid is at its top; canScrollVertically(-1) is false
        // only there.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy)
            {
                super.onScrolled(view, dx, dy);
                if (scrollListener != null) {
                    scrollListener.onToggled(!view.canScrollVertically(-1));
                }
            }
        });
        // Runs last, so the adapter and layout exist before any detail result arrives.
        loadDetail();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        ComicLog.logSilent(TAG, "onCreateView: ");

        return inflater.inflate(R.layout.fragment_cartoon_episode_list_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ComicLog.logSilent(TAG, "onViewCreated: ");

        scrollBar = ((HorizontalScrollView)view.findViewById(R.id.episode_top_scroll_bar));
        tabContainer = ((LinearLayout)view.findViewById(R.id.episode_top_bar_container));
        recyclerView = ((RecyclerView)view.findViewById(R.id.episode_recycler));
    }

    /**
     * The first time the fragment is visible, the selected tab is centered after 200 ms, the same
     * delay buildTabs uses before its tab click.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if ((isVisibleToUser) && (!hasScrolledOnce))
        {
            hasScrolledOnce = true;

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollToSelectedTab();
                }
            }, 200L);
        }
    }

    /**
     * Returns this fragment typed as the player callback interface.
     */
    public PlayerCallback asListView()
    {
        return this;
    }

    /**
     * viewMode 0 shows episode buttons, 1 a single loading row, 2 a single error row with a retry
     * button. Each data setter switches back to mode 0 and calls notifyDataSetChanged, so every
     * change redraws the whole grid.
     */
    private class EpisodeAdapter
            extends RecyclerView.Adapter<BaseViewHolder>
    {
        private int viewMode;
        private List<ComicDetailEpisodesResult.ComicEpisode> episodes;
        private List<Integer> watchedNumbers;
        private int selectedNumber = 1;
        private Context context;

        private EpisodeAdapter(Context context)
        {
            this.context = context;
        }

        /**
         * Stored watched values are one less than the button number, so button 5 counts as watched
         * when the list holds 4. An empty or null list marks nothing.
         */
        private boolean isWatched(int number)
        {
            if ((watchedNumbers != null) && (!watchedNumbers.isEmpty()))
            {
                for (Integer watched : watchedNumbers) {
                    if (watched.intValue() == number - 1) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean isEmpty()
        {
            return (episodes == null) || (episodes.isEmpty());
        }

        private void setEpisodes(List<ComicDetailEpisodesResult.ComicEpisode> episodes)
        {
            this.episodes = episodes;
            setViewMode(0);
        }

        private void setWatchedNumbers(List<Integer> watchedNumbers)
        {
            this.watchedNumbers = watchedNumbers;
            setViewMode(0);
        }

        private void setSelectedNumber(int selectedNumber)
        {
            this.selectedNumber = selectedNumber;
            setViewMode(0);
        }

        /**
         * Loading and error modes always show exactly one row. Button mode shows one row per
         * episode, or none when there are no episodes.
         */
        @Override
        public int getItemCount()
        {
            int mode = viewMode;
            if ((mode != 2) && (mode != 1))
            {
                if (episodes == null) {
                    return 0;
                }
                return episodes.size();
            }
            return 1;
        }

        /**
         * In button mode with no episodes, type 2 is reported in place of 0; getItemCount gives no
         * rows in that case.
         */
        @Override
        public int getItemViewType(int position)
        {
            if (viewMode == 0) {
                if ((episodes == null) || (episodes.isEmpty())) {
                    return 2;
                }
            }
            return viewMode;
        }

        /**
         * Only button rows carry data; loading and error rows need no binding. The button whose
         * index equals selectedNumber gets the playing style.
         */
        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position)
        {
            if (getItemViewType(position) == 0)
            {
                EpisodeButtonViewHolder buttonHolder = (EpisodeButtonViewHolder)holder;
                ComicDetailEpisodesResult.ComicEpisode episode = episodes.get(position);
                if (episode != null)
                {
                    buttonHolder.titleText.setText(String.valueOf(episode.index));
                    buttonHolder.applyLockIcon(episode.feeInfo);
                    buttonHolder.applyTextStyle(isWatched(episode.index), episode.index == selectedNumber);
                    buttonHolder.itemView.setTag(episode);
                    buttonHolder.itemView.setOnClickListener(episodeClickListener);
                }
            }
        }

        /**
         * View types match viewMode values: 2 inflates the error layout and wires its retry
         * button, 1 wraps a LoadingImageView, and 0 inflates an episode button.
         */
        @Override
        @NonNull
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            switch (viewType)
            {
                default:
                    return null;
                case 2:
                    View errorView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, parent, false);
                    errorView.findViewById(R.id.list_error_btn).setOnClickListener(retryClickListener);
                    return new BlankViewHolder2(errorView);
                case 1:
                    return new ContainerViewHolder(new LoadingImageView(context));
                case 0:
                    View buttonView = LayoutInflater.from(context).inflate(R.layout.detail_episode_button_item_layout, parent, false);
                    return new EpisodeButtonViewHolder(buttonView);
            }
        }

        /**
         * The grid becomes empty in button mode. isEmpty then turns true, so the next tab click
         * reloads even on the same tab.
         */
        public void clearEpisodes()
        {
            episodes = null;
            setViewMode(0);
        }

        public void setViewMode(int viewMode)
        {
            this.viewMode = viewMode;
            notifyDataSetChanged();
        }
    }

    private class EpisodeButtonViewHolder
            extends BaseViewHolder
    {
        private TextView titleText;
        private ImageView iconView;

        private EpisodeButtonViewHolder(View view)
        {
            super(view);
            titleText = ((TextView)view.findViewById(R.id.button_text));
            iconView = ((ImageView)view.findViewById(R.id.button_icon));
        }

        /**
         * The playing colour wins over the watched colour. The background follows only the watched
         * flag, so a watched, playing button gets the playing colour over the watched background.
         */
        private void applyTextStyle(boolean watched, boolean playing)
        {
            if (playing) {
                titleText.setTextColor(itemView.getContext().getResources().getColorStateList(R.color.detail_button_diversity_is_playing_color));
            } else if (watched) {
                titleText.setTextColor(itemView.getContext().getResources().getColorStateList(R.color.detail_button_diversity_has_watched_color));
            } else {
                titleText.setTextColor(itemView.getContext().getResources().getColorStateList(R.color.detail_button_diversity_color));
            }

            if (watched) {
                titleText.setBackgroundResource(R.drawable.detail_episode_has_watched_bg_selector);
            } else {
                titleText.setBackgroundResource(R.drawable.detail_episode_bg_selector);
            }
        }

        /**
         * No fee information hides the icon. feeTypes 3, 5 and 7 show the unlock icon when status
         * is true, otherwise a VIP lock chosen by feeVipType. feeTypes 1, 2 and 4 show unlock or
         * plain lock. Any other feeType returns with the icon visible and its image left as it
         * was.
         */
        private void applyLockIcon(ComicDetailEpisodesResult.ComicEpisode.FeeInformation information)
        {
            if (information == null)
            {
                iconView.setVisibility(View.GONE);
            }
            else
            {
                iconView.setVisibility(View.VISIBLE);

                switch (information.feeType)
                {
                    default:
                        return;
                    case 3:
                    case 5:
                    case 7:
                        if (information.status) {
                            iconView.setImageResource(R.drawable.episode_item_unlock);
                        } else if (information.feeVipType == 1) {
                            iconView.setImageResource(R.drawable.episode_item_read_vip_lock);
                        } else {
                            iconView.setImageResource(R.drawable.episode_item_video_vip_lock);
                        }
                        break;
                    case 1:
                    case 2:
                    case 4:
                        if (information.status) {
                            iconView.setImageResource(R.drawable.episode_item_unlock);
                        } else {
                            iconView.setImageResource(R.drawable.episode_item_lock);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Adds gaps around episode buttons only, so loading and error rows stay flush. Vertical gaps
     * are 1.5 times the horizontal ones with integer division: a spacing of 10 gives 15 above and
     * below, and 5 gives 7.
     */
    private class EpisodeSpacingDecoration
            extends RecyclerView.ItemDecoration
    {
        private int spacing;

        private EpisodeSpacingDecoration(Context context)
        {
            spacing = ((int)context.getResources().getDimension(R.dimen.padding_5_size));
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state)
        {
            super.getItemOffsets(rect, view, parent, state);
            int position = parent.getChildLayoutPosition(view);
            if (adapter.getItemViewType(position) == 0)
            {
                rect.top = (spacing * 3 / 2);
                rect.bottom = (spacing * 3 / 2);
                rect.left = spacing;
                rect.right = spacing;
            }
        }
    }
}
