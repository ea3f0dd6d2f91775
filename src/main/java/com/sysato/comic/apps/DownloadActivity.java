/*
 * Shows downloaded comics and books on two tab pages. Each page is a RecyclerView with its own
 * DownloadAdapter, and the user can select and delete entries on either page.
 * DownloadManager.getDetailList fills comicEpisodes and bookEpisodes, and refreshTask reloads both
 * lists but pushes only the current tab's list to its adapter, rescheduling itself on the handler
 * while any download runs. Broadcasts from the download services either schedule that refresh or,
 * while it is already polling, only flag it through refreshing and refreshPending. Deleting goes
 * from the edit bar to a ConfirmDialog that carries the selected list as its tag, then to a
 * service intent with type 5; pendingDeleteList shrinks as delete broadcasts arrive and closes the
 * progress dialog once it is empty.
 */
package com.sysato.comic.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.comic.R;
import com.sysato.comic.activity.BaseActivity;
import com.sysato.comic.download.manager.DownloadManager;
import com.sysato.comic.download.manager.FileSizeFormatter;
import com.sysato.comic.layouts.dialog.ConfirmDialog;
import com.sysato.comic.layouts.items.DownloadItemView;
import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.utils.BroadcastRegistry;

import java.util.ArrayList;

public class DownloadActivity extends BaseActivity {

    /**
     * The order here fixes what each index means: 0 is the comic page and 1 the book page, and
     * currentTab, pageViews, adapters and the tab tags all use these same indices.
     */
    private static final int[] TAB_TITLES = new int[]{
            R.string.comic_title, R.string.book_title};
    protected ViewPager viewPager;
    private TabLayout tabLayout;
    private RelativeLayout editLayout;
    private MenuItem editMenuItem;
    private TextView selectAllView;
    private TextView deleteView;
    /**
     * True from the start of a refreshTask run until a run finds no running task, so it stays set
     * across the whole one-second polling chain.
     */
    private boolean refreshing = false;
    /**
     * Records an update broadcast that arrived during polling, so one more refresh still runs
     * after the downloads stop.
     */
    private boolean refreshPending = false;
    /**
     * Set from the selected tab's tag, or to 1 in onCreate when the intent's type is 3.
     */
    private int currentTab = 0;
    private Animation moveDownAnimation;
    private Animation moveUpAnimation;

    protected DownloadPagerAdapter pagerAdapter;
    private ArrayList<RecyclerView> pageViews;
    private ArrayList<DownloadAdapter> adapters;

    private ArrayList<DownloadDetailInfo> comicEpisodes;
    private ArrayList<DownloadDetailInfo> bookEpisodes;
    /**
     * The list handed to the last delete service call; null until the first delete, and each new
     * delete replaces it.
     */
    private ArrayList<DownloadDetailInfo> pendingDeleteList;
    /**
     * Built once in onCreate from string-array resources.
     */
    private ArrayAdapter<String> pausingTexts;
    private ArrayAdapter<String> downloadingTexts;
    private ArrayAdapter<String> finishingTexts;

    /**
     * Handles the update and delete-detail broadcasts from the download services.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("download_update_comic_broadcast".equals(action) ||
                    "download_update_book_broadcast".equals(action)) {
                // Removing before posting debounces bursts: three update broadcasts 200 ms apart
                // lead to a single refresh one second after the last one.
                if (!refreshing) {
                    handler.removeCallbacks(refreshTask);
                    handler.postDelayed(refreshTask, 1000);
                } else {
                    refreshPending = true;
                }
            } else if ("download_delete_detail_broadcast".equals(action)) {
                DownloadDetailInfo detailInfo = intent.getParcelableExtra("download_detail_info");
                if (detailInfo != null) {
                    // type 1 is a comic, type 3 is a book
                    if (detailInfo.type == 1) {
                        // Linear search by id that removes only the first match; breaking right
                        // after remove means the shifted indices are never read.
                        for (int i = 0; i < comicEpisodes.size(); i++) {
                            if (comicEpisodes.get(i).id == detailInfo.id) {
                                comicEpisodes.remove(i);
                                // Only the visible page is pushed; setEpisodes also drops that
                                // page's selection. The other page gets the new list when its tab
                                // is selected, because that starts a refresh.
                                if (currentTab == 0) {
                                    adapters.get(currentTab).setEpisodes(comicEpisodes);
                                }
                                break;
                            }
                        }
                    } else if (detailInfo.type == 3) {
                        for (int i = 0; i < bookEpisodes.size(); i++) {
                            if (bookEpisodes.get(i).id == detailInfo.id) {
                                bookEpisodes.remove(i);
                                if (currentTab == 1) {
                                    adapters.get(currentTab).setEpisodes(bookEpisodes);
                                }
                                break;
                            }
                        }
                    }
                }

                // Removing inside the for-each is fine only because break follows at once; going
                // on iterating after remove would throw ConcurrentModificationException.
                if (pendingDeleteList != null) {
                    for (DownloadDetailInfo info : pendingDeleteList) {
                        if (detailInfo != null && info.id == detailInfo.id) {
                            pendingDeleteList.remove(info);
                            break;
                        }
                    }
                }

                // The progress dialog stays until every id of the delete batch has been confirmed
                // by a broadcast; a broadcast for an id not in the batch leaves the list
                // unchanged.
                if (pendingDeleteList != null && pendingDeleteList.isEmpty()) {
                    dismissProgressDialog();
                }
            }
        }

    };

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Object tag = tab.getTag();
            // The tag is the index set in initTabs; tabs with any other tag are ignored.
            if (tag != null && tag instanceof Integer) {
                currentTab = (int) tag;
                viewPager.setCurrentItem(currentTab);
                // Refreshing at once gives the newly shown page a fresh list, since refreshTask
                // updates only the current adapter; removing first keeps a second chain from
                // starting.
                handler.removeCallbacks(refreshTask);
                handler.post(refreshTask);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    // Reloads the lists; keeps polling every second while downloads are running.
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Set before reloading so that update broadcasts arriving during polling are only
            // flagged, not posted again.
            refreshing = true;
            reloadEpisodes();
            adapters.get(currentTab).updateEpisodes(currentTab == 0 ?
                    comicEpisodes : bookEpisodes);

            // While any comic or book task runs, the task reposts itself every 1000 ms, and the
            // flag is cleared because the next run covers that broadcast.
            if (DownloadManager.hasRunningComicTasks() || DownloadManager.hasRunningBookTasks()) {
                refreshPending = false;
                handler.postDelayed(refreshTask, 1000);
            } else {
                // With nothing running the chain ends; a flagged broadcast still gets one last run
                // a second later, which can start polling again.
                refreshing = false;
                if (refreshPending) {
                    refreshPending = false;
                    handler.postDelayed(refreshTask, 1000);
                }
            }
        }
    };

    /**
     * Attached only to the slide-down animation; it hides the bar when the slide ends, so the bar
     * stays visible while it moves out.
     */
    private Animation.AnimationListener animationListener =
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    editLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };

    private View.OnClickListener selectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView textView = (TextView) v;
            String actionText = textView.getText().toString();
            // On an empty page this shows a toast and leaves the label and the selection as they
            // are.
            if (adapters.get(currentTab).isEpisodesEmpty()) {
                Toast.makeText(DownloadActivity.this,
                        getResources().getString(R.string
                                .download_list_empty), Toast.LENGTH_SHORT).show();
            } else {
                // The button's current label decides the action: the select-all label selects
                // everything and switches to the cancel label, and any other label clears the
                // selection and switches back.
                if (getString(R.string.all_select).equals(actionText)) {
                    textView.setText(getString(R.string.cancel_all_select));
                    adapters.get(currentTab).setAllSelected(true);
                } else {
                    textView.setText(getString(R.string.all_select));
                    adapters.get(currentTab).setAllSelected(false);
                }
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reads the current adapter's selectedItems directly; that same list object becomes
            // the dialog's confirm tag and later the service's delete list.
            if (adapters.get(currentTab).selectedItems == null
                    || adapters.get(currentTab).selectedItems.size() == 0) {
                Toast.makeText(DownloadActivity.this, R.string.delete_download_null,
                        Toast.LENGTH_SHORT).show();
            } else {
                if (currentTab == 0) {
                    showDeleteComicDialog(adapters.get(currentTab).selectedItems);
                } else if (currentTab == 1) {
                    showDeleteBookDialog(adapters.get(currentTab).selectedItems);
                }
            }
        }
    };

    /**
     * Each tab gets an inflated custom view with its title and, as its tag, its index, which
     * tabSelectedListener reads back.
     */
    private void initTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tab_view);
        LayoutInflater inflater = LayoutInflater.from(this);
        final int tabSize = TAB_TITLES.length;
        TabLayout.Tab newTab;
        View tab;
        for (int i = 0; i < tabSize; i++) {
            tab = inflater.inflate(R.layout.favorite_tab_view, null);
            newTab = tabLayout.newTab();
            newTab.setCustomView(tab);
            newTab.setTag(i);
            ((TextView) tab.findViewById(R.id.text_view)).setText(TAB_TITLES[i]);
            tabLayout.addTab(newTab);
        }
    }

    /**
     * Does nothing unless the bar is visible. clearAnimation stops a running slide-up before the
     * slide-down starts, and the current page's selection is cleared at the same time.
     */
    private void hideEditBar() {
        if (editLayout.getVisibility() == View.VISIBLE) {
            editLayout.clearAnimation();
            if (moveDownAnimation == null) {
                moveDownAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.move_down);
            }
            editLayout.startAnimation(moveDownAnimation);
            // The listener is attached right after start; the end callback comes on a later frame,
            // so it still sets the bar to GONE.
            moveDownAnimation.setAnimationListener(animationListener);
            adapters.get(currentTab).clearSelection();
        }
    }

    /**
     * Does nothing unless the bar is GONE. The bar is made visible before the slide-up so the
     * motion can be seen, and the label is reset to select-all because a new edit session starts
     * with no selection.
     */
    private void showEditBar() {
        if (editLayout.getVisibility() == View.GONE) {
            editLayout.clearAnimation();
            editLayout.setVisibility(View.VISIBLE);
            if (moveUpAnimation == null) {
                moveUpAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.move_up);
            }
            editLayout.startAnimation(moveUpAnimation);
            selectAllView.setText(getString(R.string.all_select));
        }
    }

    /**
     * Both the back key and backClickListener close the page with result code 1004.
     */
    private void finishWithResult() {
        setResult(1004);
        finishPage();
    }

    /**
     * The tag is the episode list stored by onCreateDialog; with a null tag nothing happens and
     * the dialog stays open.
     */
    private View.OnClickListener confirmComicDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                // The progress dialog opens before the service starts; the receiver closes it once
                // pendingDeleteList is empty.
                showProgressDialog(1009);
                dismissDialog("delete_all_dialog_tag");
                @SuppressWarnings("unchecked")
                final ArrayList<DownloadDetailInfo> episodes = (ArrayList<DownloadDetailInfo>) tag;
                startComicDeleteService(episodes);
            }
        }

    };

    /**
     * Book counterpart of confirmComicDeleteListener, tied to the book dialog tag and the book
     * delete service.
     */
    private View.OnClickListener confirmBookDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                showProgressDialog(1009);
                dismissDialog("delete_all_book_dialog_tag");
                @SuppressWarnings("unchecked")
                final ArrayList<DownloadDetailInfo> episodes = (ArrayList<DownloadDetailInfo>) tag;
                startBookDeleteService(episodes);
            }
        }

    };

    /**
     * Cancelling only closes the dialog; the selection and edit mode stay as they were.
     */
    private View.OnClickListener cancelComicDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissDialog("delete_all_dialog_tag");
        }
    };

    private View.OnClickListener cancelBookDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissDialog("delete_all_book_dialog_tag");
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finishWithResult();
        }
    };

    /**
     * The list travels in a Bundle under the key that onCreateDialog reads; the tag string chooses
     * the comic or the book dialog.
     */
    private void showDeleteComicDialog(
            final ArrayList<DownloadDetailInfo> episodes) {
        final Bundle args = new Bundle(1);
        args.putSerializable("download_select_episode_list", episodes);
        showDialog("delete_all_dialog_tag", args);
    }

    private void showDeleteBookDialog(
            final ArrayList<DownloadDetailInfo> episodes) {
        final Bundle args = new Bundle(1);
        args.putSerializable("download_select_episode_list", episodes);
        showDialog("delete_all_book_dialog_tag", args);
    }

    /**
     * Sends the selected comic entries to the service named by the action string, with type 5, and
     * records them as the pending batch.
     */
    private void startComicDeleteService(ArrayList<DownloadDetailInfo> allDownLoadList) {
        final Intent intent = new Intent("com.book.fiction.download.services.IDownloadService");
        intent.putExtra("type", 5);
        Bundle arg = new Bundle(1);
        arg.putSerializable("delete_all_download_list", allDownLoadList);
        intent.putExtras(arg);

        // From API 21 Android rejects implicit service intents in startService, so the intent is
        // limited to this app's own package.
        if (Build.VERSION.SDK_INT >= 21) {
            intent.setPackage(getPackageName());
        }
        startService(intent);

        // Stored after the start call; each delete broadcast then removes one confirmed entry.
        pendingDeleteList = allDownLoadList;
    }

    /**
     * Same as startComicDeleteService but sent to the book download service action.
     */
    private void startBookDeleteService(ArrayList<DownloadDetailInfo> allDownLoadList) {
        final Intent intent = new Intent("com.book.fiction.download.services.IDownloadBookService");
        intent.putExtra("type", 5);
        Bundle arg = new Bundle(1);
        arg.putSerializable("delete_all_download_list", allDownLoadList);
        intent.putExtras(arg);

        if (Build.VERSION.SDK_INT >= 21) {
            intent.setPackage(getPackageName());
        }
        startService(intent);

        pendingDeleteList = allDownLoadList;
    }

    private ArrayAdapter<String> createStringAdapter(int arrayId) {
        String[] texts = getResources().getStringArray(arrayId);
        return new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts);
    }

    /**
     * Replaces both fields with new list objects; the adapters keep their old references until
     * setEpisodes or updateEpisodes hands them the new ones.
     */
    private void reloadEpisodes() {
        comicEpisodes = DownloadManager.getDetailList(1);
        bookEpisodes = DownloadManager.getDetailList(3);
    }

    /**
     * Called on every page change: it leaves edit mode on the page at position, then hides the bar
     * and resets the menu title.
     */
    private void resetEditOnPage(int position) {
        // Returns early when adapters does not exist yet, that is, before initViews has run.
        if (adapters == null || position > adapters.size()) {
            return;
        }

        DownloadAdapter adapter = adapters.get(position);
        if (adapter.isEditMode()) {
            adapter.toggleEditMode();
        }

        // hideEditBar clears the selection of currentTab's adapter, and it hides the bar only if
        // the bar is still visible.
        hideEditBar();

        if (editMenuItem != null) {
            editMenuItem.setTitle(R.string.favorite_edit);
        }
    }

    private void initSpinnerAdapters() {
        downloadingTexts = createStringAdapter(R.array.delete_downloading_text);
        pausingTexts = createStringAdapter(R.array.delete_pausing_text);
        finishingTexts = createStringAdapter(R.array.delete_finishing_text);
    }

    /**
     * Builds a ConfirmDialog for either delete tag, with the episode list from args as its confirm
     * tag; any other tag goes to the base class.
     */
    @Override
    protected View onCreateDialog(String id, Bundle args) {
        View dialog;
        if ("delete_all_book_dialog_tag".equals(id)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessage(R.string.confirm_delete);
            confirmDialog.setCancelClickListener(cancelBookDeleteListener);
            confirmDialog.setConfirmText(R.string.delete);
            confirmDialog.setConfirmClickListener(confirmBookDeleteListener);

            @SuppressWarnings("unchecked")
            ArrayList<DownloadDetailInfo> episodes = (ArrayList<DownloadDetailInfo>) args
                    .getSerializable("download_select_episode_list");
            confirmDialog.setConfirmTag(episodes);
            dialog = confirmDialog;
        } else if ("delete_all_dialog_tag".equals(id)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessage(R.string.confirm_delete);
            confirmDialog.setCancelClickListener(cancelComicDeleteListener);
            confirmDialog.setConfirmText(R.string.delete);
            confirmDialog.setConfirmClickListener(confirmComicDeleteListener);

            @SuppressWarnings("unchecked")
            ArrayList<DownloadDetailInfo> episodes = (ArrayList<DownloadDetailInfo>) args
                    .getSerializable("download_select_episode_list");
            confirmDialog.setConfirmTag(episodes);

            dialog = confirmDialog;
        } else {
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on ACTION_DOWN and consumed, so the page closes through finishWithResult
        // with its result code.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * The episode lists must already be loaded, because setEpisodes calls size() on them.
     * pageViews must be filled before the pager adapter is set, since instantiateItem reads from
     * it.
     */
    public void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.tab_view);
        viewPager = (ViewPager) findViewById(R.id.download_view_pager);
        pageViews = new ArrayList<>();
        adapters = new ArrayList<>();

        for (int i = 0; i < TAB_TITLES.length; i++) {
            RecyclerView item = new RecyclerView(this);
            item.setLayoutManager(new LinearLayoutManager(this));
            DownloadAdapter adapter = new DownloadAdapter(this);
            adapter.setEpisodes(i == 0 ? comicEpisodes : bookEpisodes);
            item.setAdapter(adapter);

            pageViews.add(item);
            adapters.add(adapter);
        }

        pagerAdapter = new DownloadPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        initTabs();

        tabLayout.setOnTabSelectedListener(tabSelectedListener);
        // super.onPageSelected selects the matching tab, which runs tabSelectedListener and
        // updates currentTab before resetEditOnPage runs.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                final TabLayout.Tab tab = tabLayout.getTabAt(position);
                if (tab != null) {
                    final View view = tab.getCustomView();
                    if (view != null) {
                        // Marks the new tab's text as selected; this listener does not unmark the
                        // previous tab's text.
                        view.findViewById(R.id.text_view).setSelected(true);
                    }
                }
                resetEditOnPage(position);
            }
        });

        editLayout = (RelativeLayout) findViewById(R.id.download_edit_layout);

        selectAllView = (TextView) findViewById(R.id.download_select_all_view);
        deleteView = (TextView) findViewById(R.id.download_delete_view);

        selectAllView.setOnClickListener(selectAllClickListener);
        deleteView.setOnClickListener(deleteClickListener);

        // Starts hidden so that the GONE check in showEditBar passes on the first edit.
        editLayout.setVisibility(View.GONE);

        // Posted rather than run at once, so the first load happens after onCreate returns.
        handler.post(refreshTask);
    }

    /**
     * Whatever the request or result code, this reloads both lists and pushes the current one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reloadEpisodes();
        adapters.get(currentTab).updateEpisodes(currentTab == 0 ? comicEpisodes : bookEpisodes);
    }

    /**
     * reloadEpisodes must come before initViews, because the adapters are given the loaded lists
     * there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reloadEpisodes();
        initSpinnerAdapters();
        setPageTitle(R.string.person_download_text);
        setContentView(R.layout.activity_download_view);
        initViews();

        Intent intent = getIntent();
        // type 3 opens the book tab
        if (intent.getIntExtra("type", -1) == 3) {
            currentTab = 1;
            // When the page changes, the page listener also selects the book tab, which starts a
            // refresh for it.
            viewPager.setCurrentItem(currentTab);
        }

        // Unregistered in onDestroy.
        BroadcastRegistry.register(this, downloadReceiver, "download_update_comic_broadcast",
                "download_delete_detail_broadcast", "download_update_book_broadcast",
                "download_delete_book_broadcast", "download_delete_comic_broadcast");
    }

    /**
     * The first menu item is kept as the edit item, whose title setEpisodes, updateEpisodes and
     * resetEditOnPage reset.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit, menu);
        editMenuItem = menu.getItem(0);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removing the callback stops a queued refreshTask from touching the adapters after destroy;
     * the receiver is unregistered for the same reason.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        BroadcastRegistry.unregister(this, downloadReceiver);
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The title and the bar follow the mode before it is toggled. When leaving, hideEditBar
        // clears the selection first, then toggleEditMode turns edit mode off.
        if (item.getItemId() == R.id.edit) {
            if (adapters.get(currentTab).isEditMode()) {
                item.setTitle(R.string.favorite_edit);
                hideEditBar();
            } else {
                item.setTitle(R.string.cancel);
                showEditBar();
            }
            adapters.get(currentTab).toggleEditMode();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The pages are prebuilt RecyclerViews kept in pageViews; instantiateItem returns the view
     * itself as the key, so isViewFromObject checks identity.
     */
    private class DownloadPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    /**
     * Keeps the selection in two forms: selectedStates maps an adapter position to checked, which
     * drives the checkboxes on bind, and selectedItems holds the entries sent for deletion. An
     * empty or null list shows one placeholder row of view type 0.
     */
    public class DownloadAdapter extends RecyclerView.Adapter {

        private ArrayList<DownloadDetailInfo> episodes;
        private SparseBooleanArray selectedStates;
        private ArrayList<DownloadDetailInfo> selectedItems;
        private Context context;
        private boolean editMode;

        private View emptyView;

        public DownloadAdapter(Context context) {
            this.context = context;
        }

        /**
         * The clicked view's tag is cast to DownloadDetailInfo and toggled in selectedItems;
         * v.getId() is the key under which selectedStates stores the new checked state.
         */
        private View.OnClickListener itemCheckClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadDetailInfo detailInfo = (DownloadDetailInfo) v.getTag();
                if (v.isSelected()) {
                    v.setSelected(false);
                    selectedItems.remove(detailInfo);
                } else {
                    v.setSelected(true);
                    selectedItems.add(detailInfo);
                }

                // Label example: with 3 episodes, selecting the third sets the cancel label;
                // unselecting one leaves 2 of 3, so the select-all label comes back.
                if (episodes != null && episodes.size() != 0 && episodes.size() <= selectedItems.size()) {
                    if (episodes.size() == selectedItems.size() && selectAllView != null) {
                        selectAllView.setText(getResources().getString(R.string.cancel_all_select));
                    }
                } else {
                    if (selectAllView != null) {
                        selectAllView.setText(getResources().getString(R.string.all_select));
                    }
                }

                selectedStates.put(v.getId(), v.isSelected());
            }
        };

        /**
         * Gathers one state array per task for downloadId from the current tab's manager and sums
         * the finished sizes. It then picks one summary, in this order: all complete, then any
         * running, then any paused, then any error.
         */
        private String getDownloadProgressText(int downloadId) {
            final ArrayList<long[]> result = new ArrayList<>();

            if (currentTab == 0) {
                result.addAll(DownloadManager.getComicTaskStates(downloadId));
            } else {
                result.addAll(DownloadManager.getBookTaskStates(downloadId));
            }

            long totalSize = 0;
            int completeCount = 0;
            int totalCount = result.size();
            boolean hasRunning = false;
            boolean hasPause = false;
            boolean hasError = false;
            // each entry holds the task state and, for finished tasks, its size
            for (long[] info : result) {
                int status = (int) info[0];

                // Status 0 sets hasPause, 2 counts as complete and adds its size, 3 and 4 set
                // hasError, and any other value sets hasRunning.
                switch (status) {
                    case 0:
                        hasPause = true;
                        break;
                    case 2:
                        totalSize += info[1];
                        completeCount++;
                        break;
                    case 3:
                    case 4:
                        hasError = true;
                        break;
                    default:
                        hasRunning = true;
                }
            }

            // Some branch below always matches: if not every task is complete, some status is not
            // 2, and that sets one of the three flags.
            String text = "";
            // Example: states {2,100}, {2,50}, {1} give 2 complete of 3, and hasRunning makes the
            // text "2/3" in progress. With no tasks, 0 equals 0, so the complete text shows 0 with
            // size 0.
            if (completeCount == totalCount) {
                text = String.format(getResources().getString(R.string.has_download_episodes),
                        completeCount, FileSizeFormatter.format(totalSize, 2));
            } else if (hasRunning) {
                text = String.format(getResources().getString(R.string.download_in_progress),
                        completeCount + "/" + totalCount);
            } else if (hasPause) {
                text = String.format(getResources().getString(R.string.download_in_pause),
                        completeCount + "/" + totalCount);
            } else if (hasError) {
                text = String.format(getResources().getString(R.string.download_fail),
                        completeCount + "/" + totalCount);
            }

            return text;
        }


        /**
         * A position with no entry in selectedStates counts as unchecked.
         */
        private void bindCheckState(DownloadItemView itemLayout, int position) {
            if (selectedStates.get(position, false)) {
                itemLayout.setCheckBoxStatus(true);
            } else {
                itemLayout.setCheckBoxStatus(false);
            }
        }

        /**
         * Marks positions 0 to size-1 and copies the whole list into a new selectedItems, so
         * removing items later does not change episodes.
         */
        private void selectAll() {
            final int size = episodes.size();
            for (int i = 0; i < size; i++) {
                selectedStates.put(i, true);
            }
            selectedItems = new ArrayList<>(this.episodes);
            notifyDataSetChanged();
        }

        /**
         * Clears the position states and starts an empty selectedItems, then rebinds so the
         * checkboxes clear.
         */
        private void clearSelection() {
            resetSelectionStates();
            selectedItems = new ArrayList<>(episodes.size());
            notifyDataSetChanged();
        }

        private void resetSelectionStates() {
            final int size = episodes.size();
            for (int i = 0; i < size; i++) {
                selectedStates.put(i, false);
            }
        }

        /**
         * Drops every selection. Requires a non-null list, since size() is called on it before any
         * check.
         */
        public void setEpisodes(ArrayList<DownloadDetailInfo> episodes) {
            if (selectAllView != null) {
                selectAllView.setText(getResources().getString(R.string.all_select));
            }
            this.episodes = episodes;
            this.selectedItems = new ArrayList(this.episodes.size());
            this.selectedStates = new SparseBooleanArray(this.episodes.size());
            final int size = this.episodes.size();
            for (int i = 0; i < size; i++) {
                selectedStates.put(i, false);
            }

            // Leaves edit mode when the new list is empty, so no edit bar stays open over the
            // placeholder row.
            if (editMode && episodes.isEmpty()) {
                if (editMenuItem != null) {
                    editMenuItem.setTitle(R.string.favorite_edit);
                }
                editMode = false;
                hideEditBar();
            }

            notifyDataSetChanged();
        }

        public final void setAllSelected(boolean selected) {
            if (selected) {
                selectAll();
            } else {
                clearSelection();
            }
        }

        public boolean isEpisodesEmpty() {
            return this.episodes == null || this.episodes.size() == 0;
        }

        /**
         * Type 1 makes a DownloadItemView row; type 0 makes a centered container that fills the
         * parent and holds the empty-list view.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;
            if (viewType == 1) {
                final DownloadItemView wrapper = new DownloadItemView(context);
                holder = new DownloadViewHolder(wrapper);
            } else if (viewType == 0) {
                LinearLayout layout = new LinearLayout(context);
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT));
                layout.setGravity(Gravity.CENTER);
                holder = new DownloadViewHolder(layout);
            }

            return holder;
        }

        /**
         * Leaving edit mode sets keys 0 to size-1 to false and empties selectedItems; the rebind
         * then shows or hides every checkbox.
         */
        public final void toggleEditMode() {
            editMode = !editMode;
            if (!editMode) {
                for (int i = selectedStates.size() - 1; i >= 0; i--) {
                    selectedStates.put(i, false);
                }
                selectedItems.clear();
            }
            notifyDataSetChanged();
        }

        /**
         * Unlike setEpisodes, this keeps the selection by id. Example: with selected ids [5,9] and
         * new ids [9,7], id 5 reaches the last index with no match, is removed, and i steps back
         * to -1. The loop goes on, 9 matches at index 0, and the result is selectedItems [9] with
         * states {0:true}. With an empty new list the inner loop never runs, so selectedItems is
         * left as it is.
         */
        public void updateEpisodes(ArrayList<DownloadDetailInfo> episodes) {
            selectedStates = new SparseBooleanArray(this.episodes.size());
            // keep only the selections that still exist in the new list
            for (int i = 0; i < this.selectedItems.size(); i++) {
                int currentId = selectedItems.get(i).id;

                for (int j = 0; j < episodes.size(); j++) {
                    if (currentId == episodes.get(j).id) {
                        selectedStates.put(j, true);
                        break;
                    } else if (j == episodes.size() - 1) {
                        selectedStates.put(j, false);
                        selectedItems.remove(i);
                        i--;
                    }
                }

                // Stops once the last remaining selected item has been processed; i can be -1 here
                // after a removal, so this check does not end the loop early.
                if (i == this.selectedItems.size() - 1) {
                    break;
                }
            }

            // The cancel label is set only when every entry is selected; a non-empty list with
            // fewer selections leaves the label as it was.
            if (episodes != null && episodes.size() != 0) {
                if (episodes.size() == selectedItems.size() && selectAllView != null) {
                    selectAllView.setText(getResources().getString(R.string.cancel_all_select));
                }
            } else {
                if (selectAllView != null) {
                    selectAllView.setText(getResources().getString(R.string.all_select));
                }
            }
            this.episodes = episodes;

            if (editMode && episodes.isEmpty()) {
                if (editMenuItem != null) {
                    editMenuItem.setTitle(R.string.favorite_edit);
                }
                editMode = false;
                hideEditBar();
            }

            notifyDataSetChanged();
        }

        public boolean isEditMode() {
            return this.editMode;
        }

        /**
         * Returns 1 for a null or empty list, so the placeholder row appears.
         */
        @Override
        public int getItemCount() {
            return episodes == null || episodes.size() == 0 ? 1 : episodes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return (episodes == null || episodes.size() == 0) && position == 0 ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            switch (getItemViewType(position)) {
                case 1:
                    final DownloadDetailInfo info = episodes.get(position);
                    DownloadItemView itemView = ((DownloadViewHolder) holder).itemLayout;
                    itemView.setCover(info.coverUrl);
                    itemView.setTitle(info.title);
                    itemView.setEpisodeInfo(info.author, info.updateInfo, info.episodeCount);
                    itemView.setDetailInfo(info);
                    itemView.resetState();
                    // The checkbox id is the position, and its checked state comes from
                    // selectedStates at that same position.
                    itemView.setCheckBoxId(position);
                    itemView.setDownloadProcess(getDownloadProgressText(info.id));
                    bindCheckState(itemView, position);
                    itemView.setCheckBoxClickListener(itemCheckClickListener);

                    // Tapping the row opens DownloadListActivity with the entry's id under
                    // "download_detail_info".
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent(context, DownloadListActivity.class);
                            intent.putExtra("download_detail_info", info.id);
                            context.startActivity(intent);
                        }
                    });

                    // Checkbox visibility follows editMode; toggleEditMode's notifyDataSetChanged
                    // rebinds every row so this runs again.
                    if (editMode) {
                        itemView.showCheckBox();
                    } else {
                        itemView.hideCheckBox();
                    }
                    break;
                // The container is emptied before the inflated view is added, so rebinding the
                // placeholder does not stack copies.
                case 0:
                    ((DownloadViewHolder) holder).listContainer.removeAllViews();
                    emptyView = LayoutInflater.from(context).inflate(R.layout.loading_empty_view, null);
                    emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.MATCH_PARENT));
                    ((TextView) emptyView.findViewById(R.id.loading_empty_text)).
                            setText(R.string.download_none);
                    ((DownloadViewHolder) holder).listContainer.addView(emptyView);
                    break;
                default:
                    break;
            }


        }
    }

    /**
     * Each constructor sets only one of the two fields, depending on the view type;
     * onBindViewHolder reads the field that matches the type.
     */
    private class DownloadViewHolder extends RecyclerView.ViewHolder {

        private DownloadItemView itemLayout;
        private LinearLayout listContainer;


        public DownloadViewHolder(DownloadItemView itemView) {
            super(itemView);
            itemLayout = itemView;
        }

        public DownloadViewHolder(LinearLayout container) {
            super(container);
            listContainer = container;
        }
    }
}
