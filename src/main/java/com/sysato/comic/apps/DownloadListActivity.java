/*
 * Shows the downloaded items of one download task, either comic episodes (task type 1) or book
 * chapters (task type 3), in pages of 100 rows. Each page has its own tab. The task id comes in
 * the start intent. The full list is loaded from DownloadManager, and showPage cuts out the
 * current page for the adapter. showPage also enables the start-all and stop-all buttons from the
 * item states. Download broadcasts and a 500 ms polling runnable reload the list while anything is
 * downloading. Tapping a row opens a dialog chosen by the row's state: start, pause, read or
 * delete. Commands for single items go to the download services as intents. Bulk commands run on a
 * worker thread and report back through handler messages.
 */
package com.sysato.comic.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.comic.R;
import com.sysato.comic.activity.BaseActivity;
import com.sysato.comic.download.manager.DownloadManager;
import com.sysato.comic.layouts.DefaultDownloadItemView;
import com.sysato.comic.layouts.dialog.ConfirmDialog;
import com.sysato.comic.layouts.dialog.DownloadItemDialog;
import com.sysato.comic.layouts.items.BookDownloadItemView;
import com.sysato.comic.layouts.items.EpisodeDownloadItemView;
import com.sysato.comic.models.ChapterDownloadState;
import com.sysato.comic.models.ComicDownloadState;
import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.utils.BroadcastRegistry;

import java.util.ArrayList;

public class DownloadListActivity extends BaseActivity {

    /**
     * Looked up by the id in the start intent. When it is null, the activity finishes before any
     * view is set up. Its type chooses the list: 1 uses episodeList and 3 uses chapterList.
     */
    private DownloadDetailInfo taskInfo;
    /**
     * Only one of these two lists is filled, depending on taskInfo.type. They hold every item of
     * the task, not just the current page.
     */
    private ArrayList<ComicDownloadState> episodeList;
    private ArrayList<ChapterDownloadState> chapterList;
    private EpisodeAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * currentPage is zero-based. pageCount is derived from totalCount in reloadDownloadList.
     * totalCount keeps its old value when a reload returns a null or empty list.
     */
    private int currentPage = 0;
    private int pageCount = 0;
    private int totalCount = 0;
    private LinearLayout tabContainer;
    private TextView startAllButton;
    private TextView stopAllButton;
    /**
     * refreshing stays true for as long as refreshTask keeps polling. While it is true, new
     * refresh requests only set refreshPending, so refreshTask is never queued twice.
     */
    private boolean refreshing = false;
    private boolean refreshPending = false;

    /**
     * Holds the items of the current page only, which the adapter binds from. showPage clears and
     * refills it instead of replacing it.
     */
    private ArrayList<ComicDownloadState> pageEpisodes;
    private ArrayList<ChapterDownloadState> pageChapters;

    /**
     * Update broadcasts trigger a reload when their task id matches this task. Delete broadcasts
     * remove the deleted item from the local list right away, so the page and the tabs shrink
     * before the reload finishes.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("download_update_comic_broadcast".equals(action) || "download_update_book_broadcast".equals(action)) {
                // The extra holds an int task id, and -1 when it is missing. Broadcasts for other
                // tasks are ignored.
                int taskId = intent.getIntExtra("download_detail_info", -1);
                if (taskId == taskInfo.id) {
                    if (!refreshing) {
                        // Removing before posting leaves at most one queued refreshTask. If a poll
                        // loop is already running, the request is only noted in refreshPending,
                        // and the loop picks it up.
                        handler.removeCallbacks(refreshTask);
                        handler.post(refreshTask);
                    } else {
                        refreshPending = true;
                    }
                }
            } else if ("download_delete_comic_broadcast".equals(action) && episodeList != null) {
                // Items are matched by episodeId, and only the first match is removed. The loading
                // dialog shown when the delete was confirmed is dismissed here.
                ComicDownloadState stateInfo = intent.getParcelableExtra("detail_episode_info");
                dismissLoadingDialog();
                handler.removeCallbacks(refreshTask);
                handler.post(refreshTask);
                for (int i = 0; i < episodeList.size(); i++) {
                    if (episodeList.get(i).episodeId == stateInfo.episodeId) {
                        episodeList.remove(i);
                        break;
                    }
                }
                // Once the last item of the task has been deleted, there is nothing left to show,
                // so the activity closes.
                if (episodeList.size() == 0) {
                    finish();
                    return;
                }
                // The tabs are rebuilt because the page count may have dropped, for example from
                // 101 items (two tabs) to 100 (one tab). buildEpisodeTabs then clamps currentPage
                // before showPage uses it.
                totalCount = episodeList.size();
                buildEpisodeTabs();
                showPage(currentPage);
            } else if ("download_delete_book_broadcast".equals(action) && chapterList != null) {
                // This is the same flow as the episode branch, matching items by chapterId.
                ChapterDownloadState chapterInfo = intent.getParcelableExtra("detail_chapter_info");
                dismissLoadingDialog();
                handler.removeCallbacks(refreshTask);
                handler.post(refreshTask);
                for (int i = 0; i < chapterList.size(); i++) {
                    if (chapterList.get(i).chapterId == chapterInfo.chapterId) {
                        chapterList.remove(i);
                        break;
                    }
                }
                if (chapterList.size() == 0) {
                    finish();
                    return;
                }
                totalCount = chapterList.size();
                buildEpisodeTabs();
                showPage(currentPage);
            }
        }

    };

    /**
     * Reloads the list and keeps polling every 500 ms while the task is still downloading.
     */
    private Runnable refreshTask = new Runnable() {
        // Each run reloads the list. It posts itself again after 500 ms while DownloadManager
        // reports the task as downloading. When downloading stops, it clears refreshing and polls
        // once more only if a request came in meanwhile.
        @Override
        public void run() {
            refreshing = true;
            reloadDownloadList();
            if (DownloadManager.isComicDownloading(taskInfo.id) || DownloadManager.isBookDownloading(taskInfo.id)) {
                // A request that arrives during polling needs no extra run, since the next poll
                // already covers it.
                refreshPending = false;
                handler.postDelayed(refreshTask, 500);
            } else {
                refreshing = false;
                if (refreshPending) {
                    refreshPending = false;
                    handler.postDelayed(refreshTask, 500);
                }
                // Refreshes the rows once more after the final reload, so the last states are
                // shown.
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The order matters: views and the adapter must exist before reloadDownloadList, which calls
     * showPage. showPage sets the buttons and notifies the adapter. The tabs are built after the
     * reload so that totalCount is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentInfo();
        // readIntentInfo has already called finish. Returning skips the layout and the receiver
        // registration, which onDestroy checks by the same condition.
        if (taskInfo == null) {
            return;
        }
        setPageTitle(taskInfo.title);
        setContentView(R.layout.activity_download_list_view);
        recyclerView = (RecyclerView) findViewById(R.id.download_list);
        tabContainer = (LinearLayout) findViewById(R.id.episode_list_tab_view);
        startAllButton = (TextView) findViewById(R.id.download_all_start);
        startAllButton.setOnClickListener(startAllListener);
        stopAllButton = (TextView) findViewById(R.id.download_all_stop);
        stopAllButton.setOnClickListener(stopAllListener);
        adapter = new EpisodeAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        reloadDownloadList();
        buildEpisodeTabs();
        // The receiver is registered for the four update and delete actions that it handles in
        // onReceive.
        BroadcastRegistry.register(this, downloadReceiver, "download_update_comic_broadcast"
                , "download_delete_comic_broadcast"
                , "download_update_book_broadcast"
                , "download_delete_book_broadcast");
    }

    /**
     * Unregisters only when onCreate got far enough to register. It also drops any queued
     * refreshTask so polling stops after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoadingDialog();
        if (taskInfo != null) {
            BroadcastRegistry.unregister(this, downloadReceiver);
        }
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Binds rows from pageEpisodes or pageChapters. When the task has no items at all, it shows a
     * single placeholder row.
     */
    private class EpisodeAdapter extends RecyclerView.Adapter {
        private Context context;

        private ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        private ViewGroup.LayoutParams matchParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        public EpisodeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return buildViewHolder(parent, viewType);
        }

        /**
         * View type 2 builds a book chapter row and 3 builds a comic episode row. Anything else,
         * including the placeholder type 1 and -1, builds the default row. Each holder fills only
         * the field that matches its view.
         */
        public DownloadItemViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            DownloadItemViewHolder defaultHolder = null;
            if (viewType == 2) {
                BookDownloadItemView bookItemView = new BookDownloadItemView(context);
                defaultHolder = new DownloadItemViewHolder(bookItemView);
            } else if (viewType == 3) {
                EpisodeDownloadItemView itemView = new EpisodeDownloadItemView(context);
                defaultHolder = new DownloadItemViewHolder(itemView);
            } else {
                DefaultDownloadItemView defaultView = new DefaultDownloadItemView(context);
                defaultHolder = new DownloadItemViewHolder(defaultView);
            }
            return defaultHolder;
        }

        /**
         * When the current page has items, every position gets type 3 for comic tasks and 2 for
         * book tasks. When both page lists are null or empty, the type is 1, which matches the
         * single placeholder row that getItemCount returns.
         */
        @Override
        public int getItemViewType(int position) {
            int result = -1;
            if ((pageEpisodes != null && pageEpisodes.size() != 0) || (pageChapters != null && pageChapters.size() != 0)) {
                if (position >= getItemCount()) {
                    result = -1;
                } else if (DownloadListActivity.this.taskInfo.type == 1) {
                    result = 3;
                } else if (DownloadListActivity.this.taskInfo.type == 3) {
                    result = 2;
                } else {
                    result = -1;
                }
            } else {
                result = 1;
            }

            return result;
        }

        /**
         * Binding runs only for types 2 and 3. The placeholder row needs no data, so types 1 and
         * -1 are left as built.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            switch (getItemViewType(pos)) {
                case 2:
                    // The bounds check guards positions past the page list, which can happen while
                    // the lists are being rebuilt.
                    if ((null != pageChapters) && (pos >= 0) && (pos < pageChapters.size())) {
                        ChapterDownloadState chapterInfo = pageChapters.get(pos);
                        BookDownloadItemView itemView = ((DownloadItemViewHolder) holder).bookItemView;
                        itemView.setProgress(chapterInfo);
                        itemView.setDownloadState(chapterInfo.state, context);
                        itemView.setEpisodeTitle(chapterInfo.title);
                        // The tag is how itemClickListener finds the item behind a tapped row.
                        itemView.setTag(chapterInfo);
                        itemView.refreshStateView();
                        itemView.setOnClickListener(itemClickListener);
                        // Only the first row of the page shows the divider above it. Holders are
                        // recycled, so the divider must also be hidden explicitly on every other
                        // row.
                        if (pos == 0) {
                            ((BookDownloadItemView) itemView).showTopDivider();
                        } else {
                            ((BookDownloadItemView) itemView).hideTopDivider();
                        }
                    }
                    break;
                case 3:
                    if ((pageEpisodes != null) && (pos >= 0) && (pos < pageEpisodes.size())) {
                        ComicDownloadState episodeInfo = pageEpisodes.get(pos);
                        EpisodeDownloadItemView itemView = ((DownloadItemViewHolder) holder).episodeItemView;
                        itemView.setProgress(episodeInfo);
                        itemView.setDownloadState(episodeInfo.state, context);
                        itemView.setCover(episodeInfo.cover);
                        itemView.setEpisodeTitle(episodeInfo.title);
                        itemView.setTag(episodeInfo);
                        itemView.refreshStateView();
                        itemView.setOnClickListener(itemClickListener);
                        if (pos == 0) {
                            ((EpisodeDownloadItemView) itemView).showTopDivider();
                        } else {
                            ((EpisodeDownloadItemView) itemView).hideTopDivider();
                        }
                    }
                    break;
            }
        }

        /**
         * Returns 1 for the placeholder row when both full lists are null or empty. Otherwise it
         * returns the size of the current page, for example 50 on the last page of 250 items.
         */
        @Override
        public int getItemCount() {
            if (episodeList == null || episodeList.size() == 0) {
                if (chapterList == null || chapterList.size() == 0) {
                    return 1;
                }
            }
            return getPageItemCount(currentPage);
        }
    }

    /**
     * Only one of the three view fields is set, chosen by the constructor that ran.
     * onBindViewHolder reads the field that matches the row's view type.
     */
    private class DownloadItemViewHolder extends RecyclerView.ViewHolder {
        private DefaultDownloadItemView defaultItemView;
        private EpisodeDownloadItemView episodeItemView;
        private BookDownloadItemView bookItemView;

        public DownloadItemViewHolder(DefaultDownloadItemView view) {
            super(view);
            defaultItemView = view;
        }

        public DownloadItemViewHolder(EpisodeDownloadItemView view) {
            super(view);
            episodeItemView = view;
        }

        public DownloadItemViewHolder(BookDownloadItemView view) {
            super(view);
            bookItemView = view;
        }
    }

    /**
     * Fetches the full list for the task type and derives pageCount with 100 items per page. For
     * example, 250 items give 2 + 1 = 3 pages, and exactly 200 give 2. It then redraws the current
     * page. The tabs are not rebuilt here.
     */
    private void reloadDownloadList() {
        if (1 == taskInfo.type) {
            episodeList = DownloadManager.getComicEpisodes(taskInfo.id);
            if (episodeList != null && episodeList.size() != 0) {
                totalCount = episodeList.size();
            }
        } else if (3 == taskInfo.type) {
            chapterList = DownloadManager.getBookChapters(taskInfo.id);
            if (chapterList != null && chapterList.size() != 0) {
                totalCount = chapterList.size();
            }
        }

        // pages of 100 items each
        pageCount = totalCount / 100 + (totalCount % 100 == 0 ? 0 : 1);
        showPage(currentPage);
    }

    /**
     * A missing intent or a missing id leaves taskInfo null. So does an id that DownloadManager
     * cannot resolve. In all three cases the activity closes.
     */
    private void readIntentInfo() {
        Intent startIntent = getIntent();
        if (startIntent != null) {
            int taskId = startIntent.getIntExtra("download_detail_info", -1);
            if (taskId != -1) {
                taskInfo = DownloadManager.getDownloadDetail(taskId);
            }
        }
        if (taskInfo == null) {
            finish();
        }
    }

    /**
     * Adds one tab per block of 100 items. A tab's view id is its zero-based page index, which
     * tabClickListener reads back as the page to show. Nothing is added when totalCount is 0.
     */
    private void buildEpisodeTabs() {
        tabContainer.removeAllViews();
        if (totalCount > 0) {
            LayoutInflater inflater = LayoutInflater.from(this);
            int tabStartPosition = 0;
            int tabId = 0;
            TextView tab;
            while (tabStartPosition < totalCount) {
                tab = (TextView) inflater.inflate(R.layout.activity_detail_episode_item_tab_view, tabContainer, false);
                tab.setOnClickListener(tabClickListener);
                // The end is clamped to totalCount. With 201 items the tabs cover 1 to 100, 101 to
                // 200, and finally the single item 201.
                int offset = tabStartPosition + 100;
                int tabEndPosition = offset;
                if (tabEndPosition >= totalCount) {
                    tabEndPosition = totalCount;
                }
                // A block holding exactly one item shows just that number instead of a range.
                if (tabStartPosition + 1 == tabEndPosition) {
                    tab.setText(String.valueOf(tabStartPosition + 1));
                } else {
                    tab.setText(getString(R.string.detail_episode_tab_text, tabStartPosition + 1, tabEndPosition));
                }
                tabStartPosition += 100;
                tab.setId(tabId++);
                tabContainer.addView(tab);
            }

            // currentPage is kept below the number of tabs built here, since getChildAt returns
            // null past the last tab.
            if (currentPage >= tabId) {
                // For example, after deletes leave two tabs while page 2 was showing, the
                // selection moves to page 1.
                currentPage = tabId - 1;
            }
            // The selected tab is marked by its selected state and by green text.
            tabContainer.getChildAt(currentPage).setSelected(true);
            ((TextView) tabContainer.getChildAt(currentPage)).setTextColor(getResources().getColor(R.color.green));
        }
    }

    /**
     * Deselects the old tab and selects the tapped one, with black and green text, unless the same
     * tab was tapped again.
     */
    private OnClickListener tabClickListener = new OnClickListener() {

        @Override
        public void onClick(View tabView) {
            int tabIndex = tabView.getId();
            if (tabIndex != currentPage) {
                TextView curTabView = (TextView) tabContainer.getChildAt(currentPage);
                if (curTabView != null) {
                    curTabView.setSelected(false);
                    curTabView.setTextColor(getResources().getColor(R.color.black));
                }
                currentPage = tabIndex;
                tabView.setSelected(true);
                ((TextView) tabView).setTextColor(getResources().getColor(R.color.green));
            }
            // showPage runs even when the tab did not change, which redraws the same page.
            showPage(tabIndex);
        }
    };

    /**
     * Starts every item whose state allows starting, across the whole task and not only the
     * current page. This is done on a worker thread, and message 1001 reports completion to
     * handler.
     */
    private OnClickListener startAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DownloadListActivity.this.showLoadingDialog(1000);
            // The lists are copied on the UI thread. The worker then works on its own list while
            // the receiver and refreshTask replace or shrink the originals.
            final ArrayList<ChapterDownloadState> chapters = chapterList != null ? new ArrayList<ChapterDownloadState>(chapterList) : null;
            final ArrayList<ComicDownloadState> episodes = episodeList != null ? new ArrayList<ComicDownloadState>(episodeList) : null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The copy used must match the task type, because only that one is non-null.
                    if (DownloadListActivity.this.taskInfo.type == 3) {
                        ArrayList<ChapterDownloadState> startChapterList = new ArrayList();
                        for (int i = 0; i < chapters.size(); i++) {
                            if (DownloadListActivity.this.canStartDownload(((ChapterDownloadState) chapters.get(i)).state)) {
                                startChapterList.add(chapters.get(i));
                            }
                        }
                        DownloadManager.startChapters(DownloadListActivity.this, startChapterList);
                    } else if (DownloadListActivity.this.taskInfo.type == 1) {
                        ArrayList<ComicDownloadState> startEpisodeList = new ArrayList();
                        for (int i = 0; i < episodes.size(); i++) {
                            if (DownloadListActivity.this.canStartDownload(((ComicDownloadState) episodes.get(i)).state)) {
                                startEpisodeList.add(episodes.get(i));
                            }
                        }
                        DownloadManager.startEpisodes(DownloadListActivity.this, startEpisodeList);
                    }
                    DownloadListActivity.this.handler.sendEmptyMessage(1001);
                }
            }).start();
        }
    };

    /**
     * Mirrors startAllListener. It pauses every item whose state allows pausing and reports
     * completion with message 1002.
     */
    private OnClickListener stopAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DownloadListActivity.this.showLoadingDialog(1000);
            final ArrayList<ChapterDownloadState> chapters = chapterList != null ? new ArrayList<ChapterDownloadState>(chapterList) : null;
            final ArrayList<ComicDownloadState> episodes = episodeList != null ? new ArrayList<ComicDownloadState>(episodeList) : null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (DownloadListActivity.this.taskInfo.type == 3) {
                        ArrayList<ChapterDownloadState> stopChapterList = new ArrayList();
                        for (int i = 0; i < chapters.size(); i++) {
                            if (DownloadListActivity.this.canPauseDownload(((ChapterDownloadState) chapters.get(i)).state)) {
                                stopChapterList.add(chapters.get(i));
                            }
                        }
                        DownloadManager.pauseChapters(DownloadListActivity.this, stopChapterList);
                    } else if (DownloadListActivity.this.taskInfo.type == 1) {
                        ArrayList<ComicDownloadState> stopEpisodeList = new ArrayList();
                        for (int i = 0; i < episodes.size(); i++) {
                            if (DownloadListActivity.this.canPauseDownload(((ComicDownloadState) episodes.get(i)).state)) {
                                stopEpisodeList.add(episodes.get(i));
                            }
                        }
                        DownloadManager.pauseEpisodes(DownloadListActivity.this, stopEpisodeList);
                    }
                    DownloadListActivity.this.handler.sendEmptyMessage(1002);
                }
            }).start();
        }
    };

    /**
     * Fills the page list with the items at index page * 100 up to, but not including, page * 100
     * + getPageItemCount(page). For page 1 of 250 items, that is indices 100 to 199. Null items
     * are skipped. The start and stop buttons are enabled from the states of all items, not just
     * the page. Polling starts when anything can be paused.
     */
    private void showPage(int page) {
        currentPage = page;
        boolean canStart = false;
        boolean canPause = false;

        int state;
        if (taskInfo.type == 1) {
            if (pageEpisodes == null) {
                pageEpisodes = new ArrayList<>();
            } else {
                pageEpisodes.clear();
            }
            for (int i = 0; i < episodeList.size(); i++) {
                if (episodeList.get(i) != null) {
                    // getPageItemCount gives the page size, so the last page takes only the
                    // remainder.
                    if (i >= (page * 100) && i < (page * 100 + getPageItemCount(page))) {
                        pageEpisodes.add(episodeList.get(i));
                    }
                    state = episodeList.get(i).state;
                    // States 0, 3 and 4 count as startable and 1, 5 and 6 as pausable, the same
                    // sets that canStartDownload and canPauseDownload use. Other states affect
                    // neither button.
                    switch (state) {
                        case 0:
                        case 3:
                        case 4:
                            canStart = true;
                            break;
                        case 1:
                        case 5:
                        case 6:
                            canPause = true;
                            break;
                    }
                }
            }
        } else if (3 == taskInfo.type) {
            if (pageChapters == null) {
                pageChapters = new ArrayList<>();
            } else {
                pageChapters.clear();
            }
            for (int i = 0; i < chapterList.size(); i++) {
                if (chapterList.get(i) != null) {
                    if (i >= (page * 100) && i < (page * 100 + getPageItemCount(page))) {
                        pageChapters.add(chapterList.get(i));
                    }
                    state = chapterList.get(i).state;
                    switch (state) {
                        case 0:
                        case 3:
                        case 4:
                            canStart = true;
                            break;
                        case 1:
                        case 5:
                        case 6:
                            canPause = true;
                            break;
                    }
                }
            }
        }
        // Each button is both clickable and drawn as selected only while at least one item
        // qualifies.
        startAllButton.setClickable(canStart);
        startAllButton.setSelected(canStart);
        stopAllButton.setClickable(canPause);
        stopAllButton.setSelected(canPause);
        // Starts polling 500 ms later so that progress of running items keeps updating. If polling
        // is already running, the request is only marked pending.
        if (canPause) {
            if (!refreshing) {
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 500);
            } else {
                refreshPending = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The same sets decide both the bulk commands and the button states in showPage.
     */
    private boolean canStartDownload(int state) {
        return (state == 4 || state == 3 || state == 0);
    }

    private boolean canPauseDownload(int state) {
        return (state == 5 || state == 6 || state == 1);
    }

    /**
     * Turns the codes this activity sends through handler into toasts. 1000 is sent after a single
     * start. 1001 and 1002 come after the bulk start and stop, and 1003 after a single pause.
     * Codes 1001 to 1003 also dismiss the loading dialog that was shown for them.
     */
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                showToast(R.string.download_task_add_finish);
                break;
            case 1001:
                dismissLoadingDialog();
                showToast(R.string.download_cur_page_task_add_finish);
                break;
            case 1002:
                dismissLoadingDialog();
                showToast(R.string.download_cur_page_task_pause_finish);
                break;
            case 1003:
                dismissLoadingDialog();
                showToast(R.string.download_cur_task_pause_finish);
                break;
            default:
                break;
        }
        // Every message still goes to the base class, including the codes handled here.
        super.handleMessage(msg);
    }

    /**
     * 显示toast提示语
     *
     * @param resId 提示语资源ID
     */
    private void showToast(int resId) {
        Toast toast = Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Reads the row's tag and opens a dialog by the item's state. States 0 and 4 open the start
     * dialog, 1 the pause dialog, and 2 the finish dialog. The item travels to the dialog in a
     * bundle. Any other state, or a row without a tag, opens nothing.
     */
    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View taskItemView) {
            Object taskTag = taskItemView.getTag();
            if (taskTag != null) {
                int state = -1;
                Bundle extras = new Bundle(1);

                if (taskTag instanceof ComicDownloadState) {
                    ComicDownloadState episodeInfo = (ComicDownloadState) taskTag;
                    state = episodeInfo.state;
                    extras.putParcelable("download_select_episode", episodeInfo);
                } else if (taskTag instanceof ChapterDownloadState) {
                    ChapterDownloadState chapterInfo = (ChapterDownloadState) taskTag;
                    state = chapterInfo.state;
                    extras.putParcelable("download_select_episode", chapterInfo);
                }
                switch (state) {
                    case 0:
                    case 4:
                        showDialogByTag("DOWNLOAD_START_DIALOG_TAG", extras);
                        break;
                    case 1:
                        showDialogByTag("pause_dialog_tag", extras);
                        break;
                    case 2:
                        showDialogByTag("finish_dialog_tag", extras);
                        break;
                    default:
                        break;
                }

            }
        }
    };

    /**
     * Pause dialog action. It dismisses the dialog, sends command 3 for the item to the matching
     * download service, and posts the toast message 1003.
     */
    private OnClickListener pauseListener = new OnClickListener() {

        @Override
        public void onClick(View dialogView) {
            Object taskTag = dialogView.getTag();
            if (taskTag != null) {
                dismissDialogByTag("pause_dialog_tag");
                if (taskInfo.type == 1) {
                    ComicDownloadState episodeInfo = (ComicDownloadState) taskTag;
                    sendEpisodeCommand(episodeInfo, 3);
                } else if (taskInfo.type == 3) {
                    ChapterDownloadState chapterInfo = (ChapterDownloadState) taskTag;
                    sendChapterCommand(chapterInfo, 3);
                }
                handler.sendEmptyMessage(1003);
            }
        }

    };

    /**
     * Start dialog action. It sends command 7 for the item and posts message 1000. The cast
     * follows taskInfo.type, so the tag must be an item of the matching kind.
     */
    private OnClickListener startListener = new OnClickListener() {

        @Override
        public void onClick(View dialogView) {
            Object taskTag = dialogView.getTag();
            if (taskTag != null) {
                dismissDialogByTag("DOWNLOAD_START_DIALOG_TAG");
                if (taskInfo.type == 1) {
                    ComicDownloadState episodeInfo = (ComicDownloadState) taskTag;
                    sendEpisodeCommand(episodeInfo, 7);
                } else if (taskInfo.type == 3) {
                    ChapterDownloadState stateInfo = (ChapterDownloadState) taskTag;
                    sendChapterCommand(stateInfo, 7);
                }
                handler.sendEmptyMessage(1000);
            }
        }
    };

    /**
     * Read action of the finish dialog. It opens the comic or book reader at the item's episode or
     * chapter.
     */
    private OnClickListener finishListener = new OnClickListener() {

        @Override
        public void onClick(View dialogView) {
            Object taskTag = dialogView.getTag();
            if (taskTag != null) {
                dismissDialogByTag("finish_dialog_tag");
                if (taskInfo.type == 1) {
                    ComicDownloadState episodeInfo = (ComicDownloadState) taskTag;
                    openComicReader(episodeInfo.comicId, episodeInfo.episodeId, false);
                } else if (taskInfo.type == 3) {
                    ChapterDownloadState stateInfo = (ChapterDownloadState) taskTag;
                    openBookReader(stateInfo.bookId, stateInfo.chapterId, false);
                }
            }
        }

    };

    /**
     * Delete action, shared by all three item dialogs. It closes whichever item dialog is open and
     * stops polling while the confirm dialog is showing. cancelDeleteListener restarts polling.
     */
    private OnClickListener deleteListener = new OnClickListener() {

        @Override
        public void onClick(View dialogView) {
            Object taskTag = dialogView.getTag();
            if (taskTag != null) {
                dismissDialogByTag("finish_dialog_tag");
                dismissDialogByTag("DOWNLOAD_START_DIALOG_TAG");
                dismissDialogByTag("pause_dialog_tag");

                // The pending flag is cleared too, so a running refreshTask does not post itself
                // again.
                refreshPending = false;
                handler.removeCallbacks(refreshTask);
                if (taskInfo.type == 1) {
                    ComicDownloadState episodeInfo = (ComicDownloadState) taskTag;
                    showEpisodeDeleteDialog(episodeInfo);
                } else if (taskInfo.type == 3) {
                    ChapterDownloadState stateInfo = (ChapterDownloadState) taskTag;
                    showChapterDeleteDialog(stateInfo);
                }
            }
        }
    };

    /**
     * Builds the shared two-action item dialog. The dialog is titled with the item's title and
     * tagged with the item. The first text and listener are the state-specific action, and the
     * second is delete. Which parcelable type is read depends on taskInfo.type.
     */
    private View buildDialog(Bundle extras, int firstTextId, int secondTextId
            , OnClickListener firstTextListener, OnClickListener secondTextListener) {
        DownloadItemDialog defaultDialog = new DownloadItemDialog(this);
        if (taskInfo.type == 1) {
            ComicDownloadState episodeInfo = extras.getParcelable("download_select_episode");
            if (episodeInfo != null) {
                defaultDialog.setTitle(episodeInfo.title);
            }
            defaultDialog.setItemTag(episodeInfo);
        } else if (taskInfo.type == 3) {
            ChapterDownloadState chapterInfo = extras.getParcelable("download_select_episode");
            if (chapterInfo != null) {
                defaultDialog.setTitle(chapterInfo.title);
            }
            defaultDialog.setItemTag(chapterInfo);
        }
        defaultDialog.setFirstItemText(firstTextId);
        defaultDialog.setSecondItemText(secondTextId);
        defaultDialog.setFirstItemListener(firstTextListener);
        defaultDialog.setSecondItemListener(secondTextListener);
        return defaultDialog;
    }

    /**
     * Maps each dialog tag to its view. The three item dialogs differ only in their first action.
     * delete_dialog_tag builds a confirm dialog tagged with the item. Unknown tags go to the base
     * class.
     */
    @Override
    protected View onCreateDialog(String tag, Bundle extras) {
        View dialogView = null;
        if ("DOWNLOAD_START_DIALOG_TAG".equals(tag)) {
            dialogView = buildDialog(extras, R.string.download_start_text, R.string.delete, startListener, deleteListener);
        } else if ("pause_dialog_tag".equals(tag)) {
            dialogView = buildDialog(extras, R.string.download_state_pause, R.string.delete, pauseListener, deleteListener);
        } else if ("finish_dialog_tag".equals(tag)) {
            dialogView = buildDialog(extras, R.string.download_read_text, R.string.delete, finishListener, deleteListener);
        } else if ("delete_dialog_tag".equals(tag)) {
            // When the bundle has no item, the confirm tag stays unset. confirmDeleteListener then
            // does nothing, because it requires a non-null tag.
            ConfirmDialog deleteDialog = new ConfirmDialog(this);
            if (taskInfo.type == 1) {
                ComicDownloadState episodeInfo = (ComicDownloadState) extras.getParcelable("download_select_episode");
                if (episodeInfo != null) {
                    deleteDialog.setConfirmTag(episodeInfo);
                }
            } else if (taskInfo.type == 3) {
                ChapterDownloadState chapterInfo = (ChapterDownloadState) extras.getParcelable("download_select_episode");
                if (chapterInfo != null) {
                    deleteDialog.setConfirmTag(chapterInfo);
                }
            }
            deleteDialog.setMessage(R.string.confirm_delete);
            deleteDialog.setCancelClickListener(cancelDeleteListener);
            deleteDialog.setConfirmText(R.string.delete);
            deleteDialog.setConfirmClickListener(confirmDeleteListener);
            dialogView = deleteDialog;
        } else {
            dialogView = super.onCreateDialog(tag, extras);
        }
        return dialogView;
    }

    /**
     * Deletes the tagged item through DownloadManager and shows a loading dialog. That dialog is
     * dismissed, and the row removed, when the matching delete broadcast arrives in
     * downloadReceiver.
     */
    private OnClickListener confirmDeleteListener = new OnClickListener() {
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj != null) {
                dismissDialogByTag("delete_dialog_tag");
                showLoadingDialog(1009);
                if (taskInfo.type == 1) {
                    ComicDownloadState episodeInfo = (ComicDownloadState) obj;
                    DownloadManager.deleteEpisode(DownloadListActivity.this, episodeInfo);
                } else if (taskInfo.type == 3) {
                    ChapterDownloadState chapterInfo = (ChapterDownloadState) obj;
                    DownloadManager.deleteChapter(DownloadListActivity.this, chapterInfo);
                }
            }
        }
    };

    /**
     * Puts the chapter under the same key the episode path uses, because buildDialog and
     * onCreateDialog read only that key.
     */
    private void showChapterDeleteDialog(ChapterDownloadState chapterInfo) {
        Bundle bundleData = new Bundle(1);
        bundleData.putParcelable("download_select_episode", chapterInfo);
        showDialogByTag("delete_dialog_tag", bundleData);
    }

    /**
     * Restarts the polling that deleteListener stopped before the confirm dialog opened.
     */
    private OnClickListener cancelDeleteListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissDialogByTag("delete_dialog_tag");
            handler.post(refreshTask);
        }
    };

    private void showEpisodeDeleteDialog(ComicDownloadState episodeInfo) {
        Bundle bundleData = new Bundle(1);
        bundleData.putParcelable("download_select_episode", episodeInfo);
        showDialogByTag("delete_dialog_tag", bundleData);
    }

    /**
     * Sends a command for one chapter to the book download service. 7 starts it and 3 pauses it,
     * as used by the dialog listeners.
     */
    private void sendChapterCommand(ChapterDownloadState chapterInfo, int commandType) {
        Intent downloadIntent = new Intent("com.book.fiction.download.services.IDownloadBookService");
        downloadIntent.putExtra("type", commandType);
        downloadIntent.putExtra("detail_chapter_info", chapterInfo);
        // From Lollipop on, Android rejects implicit intents for starting services. Setting this
        // app's package makes the intent explicit enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            downloadIntent.setPackage(getPackageName());
        }
        startService(downloadIntent);
    }

    /**
     * Same as sendChapterCommand, for one episode and the comic download service.
     */
    private void sendEpisodeCommand(ComicDownloadState episodeInfo, int commandType) {
        Intent downloadIntent = new Intent("com.book.fiction.download.services.IDownloadService");
        downloadIntent.putExtra("type", commandType);
        downloadIntent.putExtra("detail_episode_info", episodeInfo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            downloadIntent.setPackage(getPackageName());
        }
        startService(downloadIntent);
    }

    /**
     * Gives the number of rows on a page. Only the last page, page pageCount - 1, can be short.
     * With 250 items, pages 0 and 1 hold 100 and page 2 holds 250 - 200 = 50.
     */
    public int getPageItemCount(int page) {
        if (page == pageCount - 1) {
            return totalCount - page * 100;
        } else {
            return 100;
        }
    }
}
