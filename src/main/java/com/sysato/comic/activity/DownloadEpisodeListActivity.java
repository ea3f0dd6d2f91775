/*
 * Lists the downloads of one title, whether comic episodes, books or audio-book items, and lets
 * the user open, start, pause and delete them one at a time or in bulk. launch puts an id in the
 * intent, and onCreate resolves it through DownloadHelper.findDetailInfo. parseIntent maps the
 * detail's type to downloadType, and most branches then use that value to cast rows to
 * DownloadEpisodeInfo, DownloadBookInfo or DownloadAudioBookInfo. Between onStart and onStop, a
 * broadcast receiver and a one-second refresh loop keep EpisodeAdapter and the start and stop
 * buttons in step with DownloadHelper. Actions report back through handler messages 1000 to 1003
 * and through delete broadcasts, which close progress dialogs and finish the screen once no rows
 * remain.
 */
package com.sysato.comic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.dialog.DownloadDialogView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.models.DownloadBookInfo;
import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.models.DownloadEpisodeInfo;
import com.sysato.comic.page.lifecycle.PageObserver;

import app.adapter.StateListAdapter;
import app.download.DownloadHelper;
import app.download.StorageInfo;
import app.selection.AppUtils;
import app.selection.ReceiverUtils;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

import java.util.ArrayList;

/**
 * Relies on the inherited handler, on the dialog helpers showDialogById, showDialogWithBundle,
 * dismissDialog and dismissProgressDialog, and on the createDialogView and handleHandlerMessage
 * hooks that it overrides below.
 */
public class DownloadEpisodeListActivity extends DarkTitleBarActivity {
    private static final String LOG_TAG = ComicLog.buildTag("DownloadEpisodeListActi");

    /**
     * Holds the rows for the current downloadType. The bulk actions, updateButtons, the receiver
     * and the refresh runnable all read items from it by index from 0 to getContentCount() - 1.
     */
    private EpisodeAdapter adapter;

    private TextView stopAllView;
    private TextView startAllView;
    private TextView selectAllView;
    private TextView deleteView;

    private RecyclerView recyclerView;

    /**
     * Swapped with bottomFunctionLayout when edit mode is entered or left from the options menu.
     */
    private RelativeLayout downloadControlLayout;
    private RelativeLayout bottomFunctionLayout;

    /**
     * bottomOutAnimation hides bottomFunctionLayout only when it ends, through the listener set in
     * initAnimations.
     */
    private Animation bottomInAnimation;
    private Animation bottomOutAnimation;

    /**
     * The value is 0 for comic episodes, 1 for books and 3 for audio books, set by parseIntent
     * from the detail's type. A detail type other than 1, 3 or 4 leaves it at its default of 0.
     */
    private int downloadType;
    private DownloadDetailInfo downloadDetail;

    /**
     * Stops updateRunnable from being queued twice. scheduleUpdate sets it and cancelUpdate clears
     * it, so several update broadcasts within the one-second delay collapse into a single refresh.
     */
    private boolean updateScheduled = false;
    /**
     * All six actions are registered, but each download type reacts only to its own update and
     * delete pair. Update broadcasts schedule a coalesced refresh, and delete broadcasts remove
     * one row.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (downloadType == 0) {
                if ("download_update_comic_broadcast".equals(action)) {
                    scheduleUpdate(true);
                } else if ("download_delete_comic_broadcast".equals(action)) {
                    // The delete broadcast carries the removed item. removeItem drops it from the
                    // adapter's selected list as well as from the rows, so an empty selection
                    // means the last item of a multi-delete has arrived and the dialog opened with
                    // id 1009 can close.
                    DownloadEpisodeInfo info = intent.getParcelableExtra("detail_episode_info");
                    if (adapter != null) {
                        adapter.removeItem(info);
                        if (adapter.isSelectedEmpty()) {
                            dismissProgressDialog();
                            // Reached only when the batch is done and DownloadHelper reports no
                            // unfinished comic download.
                            if (!DownloadHelper.hasUnfinishedEpisode()) {
                                DownloadHelper.stopAllEpisodes(DownloadEpisodeListActivity.this);
                            }
                        }
                        // With the last row gone the screen has nothing left to show, so it closes
                        // itself.
                        if (adapter.getContentCount() == 0) {
                            finish();
                        }
                    }
                }
            } else if (downloadType == 1) {
                // Same flow as the comic branch. Book rows are matched by sourceId in removeItem.
                if ("download_update_book_broadcast".equals(action)) {
                    scheduleUpdate(true);
                } else if ("download_delete_book_broadcast".equals(action)) {
                    // Books and audio books both read their item under the detail_chapter_info
                    // extra.
                    DownloadBookInfo info = intent.getParcelableExtra("detail_chapter_info");
                    if (adapter != null) {
                        adapter.removeItem(info);
                        if (adapter.isSelectedEmpty()) {
                            dismissProgressDialog();
                            if (!DownloadHelper.hasUnfinishedBook()) {
                                DownloadHelper.stopAllBooks(DownloadEpisodeListActivity.this);
                            }
                        }
                        if (adapter.getContentCount() == 0) {
                            finish();
                        }
                    }
                }
            } else if (downloadType == 3) {
                if ("download_update_audio_book_broadcast".equals(action)) {
                    scheduleUpdate(true);
                } else if ("download_delete_audio_book_broadcast".equals(action)) {
                    // Audio-book rows are matched by episodeId in removeItem.
                    DownloadAudioBookInfo info = intent.getParcelableExtra("detail_chapter_info");
                    if (adapter != null) {
                        adapter.removeItem(info);
                        if (adapter.isSelectedEmpty()) {
                            dismissProgressDialog();
                            if (!DownloadHelper.hasUnfinishedAudioBook()) {
                                DownloadHelper.stopAllAudioBooks(DownloadEpisodeListActivity.this);
                            }
                        }
                        if (adapter.getContentCount() == 0) {
                            finish();
                        }
                    }
                }
            }
        }
    };

    /**
     * Rebinds every row and recomputes the start and stop buttons, then decides whether to poll
     * again. The adapter null check keeps the reschedule running even if no adapter exists.
     */
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                updateButtons();
            }
            // Clears updateScheduled before rescheduling. If the flag were left set,
            // scheduleUpdate would return without posting and the loop would stop after one run.
            cancelUpdate();
            // Polls once a second only while the current type still has unfinished downloads. Once
            // all are done, refreshing stops until a broadcast or onStart schedules it again.
            if (downloadType == 0) {
                if (DownloadHelper.hasUnfinishedEpisode()) {
                    scheduleUpdate(true);
                }
            } else if (downloadType == 1) {
                if (DownloadHelper.hasUnfinishedBook()) {
                    scheduleUpdate(true);
                }
            } else if (downloadType == 3) {
                if (DownloadHelper.hasUnfinishedAudioBook()) {
                    scheduleUpdate(true);
                }
            }
        }
    };

    /**
     * Shows the dialog with id 1000, then collects every row in a startable state off the main
     * thread and hands the list to DownloadHelper. Finally it posts 1001, so handleHandlerMessage
     * closes the dialog and shows a toast.
     */
    private View.OnClickListener startAllClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AppUtils.isFastClick()) {
                return;
            }
            showDialogById(1000);
            ComicLog.logSilent(LOG_TAG, "StartAll: ");
            // The item scan and the DownloadHelper call run on a new thread. The outcome goes back
            // through handler, so the dialog and the toast are handled on the handler's thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (adapter != null) {
                        // The stop helpers send command 13, which the download services take as
                        // "queue these items"; the start helpers send 12, which pauses them.
                        if (downloadType == 0) {
                            ComicLog.logSilent(LOG_TAG, "StartAll: TYPE_COMIC");
                            ArrayList<DownloadEpisodeInfo> startList = new ArrayList<DownloadEpisodeInfo>();
                            // For example, rows with states [2, 0, 1, 4] yield a list of the
                            // second and fourth rows, while the finished row (2) and the loading
                            // row (1) are left out.
                            for (int i = 0; i < adapter.getContentCount(); i++) {
                                DownloadEpisodeInfo episodeInfo = (DownloadEpisodeInfo) adapter.getItem(i);
                                if (isStartable(episodeInfo.downloadStatus)) {
                                    startList.add(episodeInfo);
                                }
                            }
                            DownloadHelper.stopEpisodeTasks(DownloadEpisodeListActivity.this, startList);
                            ComicLog.logSilent(LOG_TAG, "StartAll: start count = " + startList.size());
                        } else if (downloadType == 1) {
                            ComicLog.logSilent(LOG_TAG, "StartAll: TYPE_BOOK");
                            ArrayList<DownloadBookInfo> startList = new ArrayList<DownloadBookInfo>();
                            for (int i = 0; i < adapter.getContentCount(); i++) {
                                DownloadBookInfo bookInfo = (DownloadBookInfo) adapter.getItem(i);
                                if (isStartable(bookInfo.downloadStatus)) {
                                    startList.add(bookInfo);
                                }
                            }
                            DownloadHelper.stopBookTasks(DownloadEpisodeListActivity.this, startList);
                            ComicLog.logSilent(LOG_TAG, "StartAll: start count = " + startList.size());
                        } else if (downloadType == 3) {
                            ComicLog.logSilent(LOG_TAG, "StartAll: TYPE_AUDIO_BOOK");
                            ArrayList<DownloadAudioBookInfo> startList = new ArrayList<DownloadAudioBookInfo>();
                            for (int i = 0; i < adapter.getContentCount(); i++) {
                                DownloadAudioBookInfo bookInfo = (DownloadAudioBookInfo) adapter.getItem(i);
                                if (isStartable(bookInfo.downloadStatus)) {
                                    startList.add(bookInfo);
                                }
                            }
                            DownloadHelper.stopAudioBookTasks(DownloadEpisodeListActivity.this, startList);
                            ComicLog.logSilent(LOG_TAG, "StartAll: start count = " + startList.size());
                        }
                    }
                    // Sent even when adapter is null, so the dialog opened with id 1000 is
                    // dismissed in every case.
                    handler.sendEmptyMessage(1001);
                }
            }).start();
        }

    };

    /**
     * Mirrors StartAll for rows in a pausable state, runs through TaskRunner instead of a raw
     * thread, and ends with message 1002.
     */
    private View.OnClickListener pauseAllClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AppUtils.isFastClick()) {
                return;
            }
            showDialogById(1000);
            ComicLog.logSilent(LOG_TAG, "PauseAll: ");
            TaskRunner.execute(new BackgroundTask() {

                @Override
                protected void doInBackground() {
                    if (adapter != null) {
                        // The start helpers send command 12, which pauses the items (see StartAll).
                        if (downloadType == 0) {
                            ComicLog.logSilent(LOG_TAG, "PauseAll: TYPE_COMIC");
                            ArrayList<DownloadEpisodeInfo> pauseList = new ArrayList<DownloadEpisodeInfo>();
                            // For example, states [1, 5, 2, 0] select the first two rows only.
                            for (int i = 0; i < adapter.getContentCount(); i++) {
                                DownloadEpisodeInfo episodeInfo = (DownloadEpisodeInfo) adapter.getItem(i);
                                if (isPausable(episodeInfo.downloadStatus)) {
                                    pauseList.add(episodeInfo);
                                }
                            }
                            DownloadHelper.startEpisodeTasks(DownloadEpisodeListActivity.this, pauseList);
                            ComicLog.logSilent(LOG_TAG, "PauseAll: pause count = " + pauseList.size());
                        } else if (downloadType == 1) {
                            ComicLog.logSilent(LOG_TAG, "PauseAll: TYPE_BOOK");
                            ArrayList<DownloadBookInfo> pauseList = new ArrayList<DownloadBookInfo>();
                            for (int i = 0; i < adapter.getContentCount(); i++) {
                                DownloadBookInfo bookInfo = (DownloadBookInfo) adapter.getItem(i);
                                if (isPausable(bookInfo.downloadStatus)) {
                                    pauseList.add(bookInfo);
                                }
                            }
                            DownloadHelper.startBookTasks(DownloadEpisodeListActivity.this, pauseList);
                            ComicLog.logSilent(LOG_TAG, "PauseAll: pause count = " + pauseList.size());
                        } else if (downloadType == 3) {
                            ComicLog.logSilent(LOG_TAG, "PauseAll: TYPE_AUDIO_BOOK");
                            ArrayList<DownloadAudioBookInfo> pauseList =
                                    new ArrayList<DownloadAudioBookInfo>();
                            for (int i = 0; i < adapter.getContentCount(); i++) {
                                DownloadAudioBookInfo bookInfo = (DownloadAudioBookInfo) adapter.getItem(i);
                                if (isPausable(bookInfo.downloadStatus)) {
                                    pauseList.add(bookInfo);
                                }
                            }
                            DownloadHelper.startAudioBookTasks(DownloadEpisodeListActivity.this, pauseList);
                            ComicLog.logSilent(LOG_TAG, "PauseAll: pause count = " + pauseList.size());
                        }
                    }
                    // Sent whether or not adapter was present, so the progress dialog always
                    // closes.
                    handler.sendEmptyMessage(1002);
                }

            });
        }

    };

    /**
     * The view's own selected flag stores the toggle, and the next click reverses it.
     * setAllSelected(false) also clears that flag, so leaving edit mode from the menu resets this
     * button.
     */
    private View.OnClickListener selectAllClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                v.setSelected(false);
                setAllSelected(false);
            } else {
                v.setSelected(true);
                setAllSelected(true);
            }
        }

    };

    /**
     * Only opens the confirmation. The deletion itself happens in the confirm listener built under
     * delete_multiple_dialog_tag in createDialogView.
     */
    private View.OnClickListener deleteMultipleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (adapter != null) {
                showDialog("delete_multiple_dialog_tag");
            }
        }

    };

    /**
     * Set on rows outside edit mode by onBindViewHolder. The row's tag is its bound item, so the
     * instanceof chain picks the type without consulting downloadType.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AppUtils.isFastClick()) {
                return;
            }
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            if (tag instanceof DownloadEpisodeInfo) {
                DownloadEpisodeInfo info = (DownloadEpisodeInfo) tag;
                // Status 2 is the one setStatusText shows as success, so the item is opened
                // directly instead of showing an action dialog.
                if (info.downloadStatus == 2) {
                    openReadEpisode(info.episodeId, info.bookId, false);
                    return;
                }
                // The item is read back under download_select_episode by createItemDialog and
                // createDialogView.
                Bundle bundle = new Bundle(1);
                bundle.putParcelable("download_select_episode", info);
                // Only statuses 0, 1 and 4 open a dialog through showTypedDialog. A tap on a row
                // in state 3, 5 or 6 does nothing.
                showTypedDialog(info.downloadStatus, bundle);
            } else if (tag instanceof DownloadBookInfo) {
                DownloadBookInfo info = (DownloadBookInfo) tag;
                if (info.downloadStatus == 2) {
                    openBookDownloaded(info.bookId, info.sourceId, false);
                    return;
                }
                Bundle bundle = new Bundle(1);
                bundle.putParcelable("download_select_episode", info);
                showTypedDialog(info.downloadStatus, bundle);
            } else if (tag instanceof DownloadAudioBookInfo) {
                DownloadAudioBookInfo info = (DownloadAudioBookInfo) tag;
                if (info.downloadStatus == 2) {
                    // episodeIndex is passed shifted by one, so an item at index 0 is opened as 1.
                    openAudioBook(info.audioBookId, info.episodeIndex + 1);
                    return;
                }
                Bundle bundle = new Bundle(1);
                bundle.putParcelable("download_select_episode", info);
                showTypedDialog(info.downloadStatus, bundle);
            }
        }

    };

    /**
     * First item of the dialog shown for status 1. It reads the item from the clicked view's tag,
     * sends command 3 for that one item, and then posts 1003, which dismisses any progress dialog
     * and shows a toast.
     */
    private View.OnClickListener pauseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            dismissDialog("pause_dialog_tag");
            if (downloadType == 0) {
                DownloadEpisodeInfo info = (DownloadEpisodeInfo) tag;
                DownloadHelper.sendEpisodeCommand(DownloadEpisodeListActivity.this, info, 3);
            } else if (downloadType == 1) {
                DownloadBookInfo info = (DownloadBookInfo) tag;
                DownloadHelper.sendBookCommand(DownloadEpisodeListActivity.this, info, 3);
            } else if (downloadType == 3) {
                DownloadAudioBookInfo info = (DownloadAudioBookInfo) tag;
                DownloadHelper.sendAudioBookCommand(DownloadEpisodeListActivity.this, info, 3);
            }
            handler.sendEmptyMessage(1003);
        }
    };

    /**
     * First item of the dialog shown for statuses 0 and 4. It sends command 7 for the one item and
     * posts 1000, which only shows a toast, because no progress dialog was opened on this path.
     */
    private View.OnClickListener startClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            dismissDialog("DOWNLOAD_START_DIALOG_TAG");
            if (downloadType == 0) {
                DownloadEpisodeInfo info = (DownloadEpisodeInfo) tag;
                DownloadHelper.sendEpisodeCommand(DownloadEpisodeListActivity.this, info,
                        7);
            } else if (downloadType == 1) {
                DownloadBookInfo info = (DownloadBookInfo) tag;
                DownloadHelper.sendBookCommand(DownloadEpisodeListActivity.this, info, 7);
            } else if (downloadType == 3) {
                DownloadAudioBookInfo info = (DownloadAudioBookInfo) tag;
                DownloadHelper.sendAudioBookCommand(DownloadEpisodeListActivity.this, info,
                        7);
            }
            handler.sendEmptyMessage(1000);
        }
    };

    /**
     * Second item of both item dialogs. Because the same listener serves the start and pause
     * dialogs, all three dialog tags are dismissed first. The delete confirmation then opens with
     * the same item in its bundle.
     */
    private View.OnClickListener deleteDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            dismissDialog("finish_dialog_tag");
            dismissDialog("DOWNLOAD_START_DIALOG_TAG");
            dismissDialog("pause_dialog_tag");
            if (downloadType == 0) {
                DownloadEpisodeInfo info = (DownloadEpisodeInfo) tag;
                Bundle bundle = new Bundle(1);
                bundle.putParcelable("download_select_episode", info);
                showDialogWithBundle("delete_dialog_tag", bundle);
            } else if (downloadType == 1) {
                DownloadBookInfo info = (DownloadBookInfo) tag;
                Bundle bundle = new Bundle(1);
                bundle.putParcelable("download_select_episode", info);
                showDialogWithBundle("delete_dialog_tag", bundle);
            } else if (downloadType == 3) {
                DownloadAudioBookInfo info = (DownloadAudioBookInfo) tag;
                Bundle bundle = new Bundle(1);
                bundle.putParcelable("download_select_episode", info);
                showDialogWithBundle("delete_dialog_tag", bundle);
            }
        }

    };

    /**
     * Confirm button of the single-item delete dialog. The dialog opened with id 1009 is dismissed
     * by downloadReceiver when a delete broadcast leaves the adapter's selection empty.
     */
    private View.OnClickListener deleteConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            dismissDialog("delete_dialog_tag");
            showDialogById(1009);
            if (downloadType == 0) {
                DownloadEpisodeInfo info = (DownloadEpisodeInfo) tag;
                DownloadHelper.retryEpisode(DownloadEpisodeListActivity.this, info);
            } else if (downloadType == 1) {
                DownloadBookInfo info = (DownloadBookInfo) tag;
                DownloadHelper.retryBook(DownloadEpisodeListActivity.this, info);
            } else if (downloadType == 3) {
                DownloadAudioBookInfo info = (DownloadAudioBookInfo) tag;
                DownloadHelper.retryAudioBook(DownloadEpisodeListActivity.this, info);
            }
        }

    };

    private View.OnClickListener deleteCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog("delete_dialog_tag");
        }
    };

    /**
     * The id goes under cartoon_id, the key parseIntent reads. An id that findDetailInfo cannot
     * resolve makes onCreate finish at once.
     */
    public static void launch(Context context, int comicId) {
        Intent intent = new Intent(context, DownloadEpisodeListActivity.class);
        intent.putExtra("cartoon_id", comicId);
        context.startActivity(intent);
    }

    /**
     * 1000 comes from a single start and only shows a toast. 1001 and 1002 come from the bulk
     * start and pause workers, and 1003 from a single pause. Every message, these included, is
     * still passed to super.
     */
    @Override
    protected void handleHandlerMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                showToast(R.string.download_task_add_finish);
                break;
            case 1001:
                dismissProgressDialog();
                showToast(R.string.download_cur_page_task_add_finish);
                break;
            case 1002:
                dismissProgressDialog();
                showToast(R.string.download_cur_page_task_pause_finish);
                break;
            case 1003:
                dismissProgressDialog();
                showToast(R.string.download_cur_task_pause_finish);
                break;
            default:
                break;
        }
        super.handleHandlerMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because setTitleText and loadData read downloadDetail. A failed parse
        // finishes before the layout is inflated.
        if (!parseIntent()) {
            finish();
            return;
        }
        setTitleText(downloadDetail.title);
        setContentView(R.layout.activity_download_episode_list);
        // initViews must come before initAdapter, which needs recyclerView, and before
        // updateButtons, which needs the start and stop views. initAnimations must run before edit
        // mode can be toggled.
        initViews();
        initAdapter();
        initAnimations();
        loadData();
        // Sets the start and stop buttons from the freshly loaded rows, so they are correct before
        // the first refresh tick, one second after onStart.
        updateButtons();
        PageObserver lifecycleObserver = new PageObserver(this, "17");
        getLifecycle().addObserver(lifecycleObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download_episode_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item's checked state records whether edit mode is on. Leaving edit mode also
        // clears every check and resets the select-all button through setAllSelected(false).
        if (item.getItemId() == R.id.edit) {
            if (AppUtils.isFastClick()) {
                // Returns true so an ignored rapid tap still counts as handled.
                return true;
            }
            if (item.isChecked()) {
                item.setChecked(false);
                item.setTitle(getResources().getString(R.string.edit_text));
                exitEditMode();
                setAllSelected(false);
            } else {
                item.setChecked(true);
                item.setTitle(getResources().getString(R.string.cancel));
                enterEditMode();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The refresh loop and the receiver live only between onStart and onStop, so a stopped
        // screen neither polls nor reacts to broadcasts.
        scheduleUpdate(true);
        registerReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancelUpdate also clears updateScheduled, so the next onStart can schedule again.
        cancelUpdate();
        unregisterReceiver();
    }

    /**
     * Builds the view for each dialog tag this screen uses, taking the item from the bundle given
     * to showDialogWithBundle. Any other tag goes to super.
     */
    @Override
    protected View createDialogView(String tag, Bundle bundle) {
        if ("DOWNLOAD_START_DIALOG_TAG".equals(tag)) {
            return createItemDialog(bundle, R.string.download_start_text, R.string.delete,
                    startClickListener, deleteDialogClickListener);
        } else if ("pause_dialog_tag".equals(tag)) {
            return createItemDialog(bundle, R.string.download_state_pause, R.string.delete,
                    pauseClickListener, deleteDialogClickListener);
        } else if ("delete_dialog_tag".equals(tag)) {
            // The item is attached with setConfirmTag. deleteConfirmClickListener reads the
            // clicked view's tag and returns without acting when it is null, for example when the
            // bundle held no item.
            ConfirmMessageView view = new ConfirmMessageView(this);
            if (downloadType == 0) {
                DownloadEpisodeInfo info = bundle.getParcelable("download_select_episode");
                if (info != null) {
                    view.setConfirmTag(info);
                }
            } else if (downloadType == 1) {
                DownloadBookInfo info = bundle.getParcelable("download_select_episode");
                if (info != null) {
                    view.setConfirmTag(info);
                }
            } else if (downloadType == 3) {
                DownloadAudioBookInfo info = bundle.getParcelable("download_select_episode");
                if (info != null) {
                    view.setConfirmTag(info);
                }
            }
            view.setMessage(R.string.confirm_delete);
            view.setCancelClickListener(deleteCancelClickListener);
            view.setConfirmText(R.string.delete);
            view.setConfirmClickListener(deleteConfirmClickListener);
            return view;
        } else if ("delete_multiple_dialog_tag".equals(tag)) {
            ConfirmMessageView view = new ConfirmMessageView(this);
            view.setMessage(R.string.confirm_delete);
            view.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getSelectedItems refills the adapter's shared selectedItems list. That same
                    // list is what removeItem shrinks as delete broadcasts arrive, which is how
                    // the receiver tells that the batch is finished.
                    if (downloadType == 0) {
                        ArrayList<DownloadEpisodeInfo> selectedList = adapter.getSelectedItems();
                        deleteEpisodes(selectedList);
                    } else if (downloadType == 1) {
                        ArrayList<DownloadBookInfo> selectedList = adapter.getSelectedItems();
                        deleteBooks(selectedList);
                    } else if (downloadType == 3) {
                        ArrayList<DownloadAudioBookInfo> selectedList = adapter.getSelectedItems();
                        deleteAudioBooks(selectedList);
                    }
                    // Delete stays disabled until a row is checked again, which re-enables it
                    // through hasChecked.
                    setDeleteEnabled(false);
                    dismissDialog("delete_multiple_dialog_tag");
                }
            });
            // Only the multi-delete confirmation asks for its cancel view to be shown.
            view.setCancelViewVisible(true);
            view.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("delete_multiple_dialog_tag");
                }
            });
            return view;
        }
        return super.createDialogView(tag, bundle);
    }

    // states from which a download can be (re)started
    private boolean isStartable(int state) {
        // Uses the same state set as startEnabled in updateButtons, so a button that looks enabled
        // always has rows to act on.
        return state == 4 || state == 3
                || state == 0;
    }

    // states of a running or waiting download
    private boolean isPausable(int state) {
        // Uses the same state set as stopEnabled in updateButtons.
        return state == 5
                || state == 6
                || state == 1;
    }

    /**
     * Called by the adapter whenever the set of checks changes. Enabled state, clickability and
     * text colour are switched together.
     */
    public void setDeleteEnabled(boolean enabled) {
        deleteView.setEnabled(enabled);
        deleteView.setClickable(enabled);
        if (enabled) {
            deleteView.setTextColor(getResources().getColor(
                    R.color.can_delete_color));
        } else {
            deleteView.setTextColor(getResources().getColor(
                    R.color.can_not_delete_color));
        }
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        bottomFunctionLayout = (RelativeLayout) findViewById(R.id.bottom_function_layout);
        downloadControlLayout = (RelativeLayout) findViewById(R.id.download_control);

        stopAllView = (TextView) findViewById(R.id.download_all_stop);
        startAllView = (TextView) findViewById(R.id.download_all_start);
        selectAllView = (TextView) findViewById(R.id.select_all);
        deleteView = (TextView) findViewById(R.id.delete);

        // stopAllView runs PauseAll and startAllView runs StartAll. updateButtons enables each one
        // from the state set that its listener filters by.
        stopAllView.setOnClickListener(pauseAllClickListener);
        startAllView.setOnClickListener(startAllClickListener);
        selectAllView.setOnClickListener(selectAllClickListener);
        deleteView.setOnClickListener(deleteMultipleClickListener);

    }

    private void initAnimations() {
        bottomInAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        bottomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        // Only the out animation has a listener, because the bottom bar must stay visible while it
        // slides out and becomes GONE only when the animation ends. The in animation needs the
        // layout already visible, which enterEditMode sets.
        bottomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomFunctionLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private boolean parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default for a missing extra, so no lookup happens and downloadDetail stays
            // null, which makes this method return false.
            int comicId = intent.getIntExtra("cartoon_id", -1);
            if (comicId != -1) {
                downloadDetail = DownloadHelper.findDetailInfo(comicId);
            }
            // map the detail's type to the list type
            if (downloadDetail != null) {
                // For example, a detail of type 4 gives downloadType 3, and type 1 gives 0.
                if (downloadDetail.type == 1) {
                    downloadType = 0;
                } else if (downloadDetail.type == 3) {
                    downloadType = 1;
                } else if (downloadDetail.type == 4) {
                    downloadType = 3;
                }
            }
        }
        return downloadDetail != null;
    }

    /**
     * Each downloadType value set by parseIntent has a branch. The generic argument only records
     * the item class, because every read in the adapter casts according to downloadType.
     */
    private void initAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (downloadType == 0) {
            adapter = new EpisodeAdapter<DownloadEpisodeInfo>(this, downloadType);
        } else if (downloadType == 1) {
            adapter = new EpisodeAdapter<DownloadBookInfo>(this, downloadType);
        } else if (downloadType == 3) {
            adapter = new EpisodeAdapter<DownloadAudioBookInfo>(this, downloadType);
        }
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * All three lists are fetched with downloadDetail.comicId. The adapter keeps the returned list
     * object, so later removeItem calls edit that list in place.
     */
    private void loadData() {
        if (downloadType == 0) {
            ArrayList<DownloadEpisodeInfo> list = DownloadHelper
                    .getEpisodeList(downloadDetail.comicId);
            if (adapter != null) {
                adapter.setItems(list);
            }
        } else if (downloadType == 1) {
            ArrayList<DownloadBookInfo> list = DownloadHelper.getBookList(downloadDetail.comicId);
            if (adapter != null) {
                adapter.setItems(list);
            }
        } else if (downloadType == 3) {
            ArrayList<DownloadAudioBookInfo> list = DownloadHelper.getAudioBookList(downloadDetail.comicId);
            if (adapter != null) {
                adapter.setItems(list);
            }
        }
    }

    /**
     * In select mode the checkbox takes the place of the download status text. onBindViewHolder
     * reapplies the mode on every bind, so holders created in the other mode switch over when
     * recycled.
     */
    private static class EpisodeViewHolder extends BaseViewHolder {

        private CheckBox checkBox;
        private SimpleDraweeView coverView;
        private TextView titleView;
        private TextView statusView;
        private TextView downloadStatusView;

        public EpisodeViewHolder(View itemView, boolean selectMode) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.episode_check);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.episode_cover);
            titleView = (TextView) itemView.findViewById(R.id.episode_title);
            statusView = (TextView) itemView.findViewById(R.id.episode_status);
            downloadStatusView = (TextView) itemView.findViewById(R.id.download_status);
            setSelectMode(selectMode);
        }

        private void setSelectMode(boolean selectMode) {
            if (selectMode) {
                checkBox.setVisibility(View.VISIBLE);
                downloadStatusView.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.GONE);
                downloadStatusView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void enterEditMode() {
        // INVISIBLE keeps the control bar's space in the layout. adapter.setSelectMode(true) also
        // clears all checks and disables delete, so edit mode always starts with nothing selected.
        downloadControlLayout.setVisibility(View.INVISIBLE);
        bottomFunctionLayout.setVisibility(View.VISIBLE);
        bottomFunctionLayout.startAnimation(bottomInAnimation);
        if (adapter != null) {
            adapter.setSelectMode(true);
        }
    }

    private void exitEditMode() {
        downloadControlLayout.setVisibility(View.VISIBLE);
        // The bottom bar is not hidden here. The end listener on bottomOutAnimation sets it to
        // GONE.
        bottomFunctionLayout.startAnimation(bottomOutAnimation);
        if (adapter != null) {
            adapter.setSelectMode(false);
        }
    }

    /**
     * Shared by the start and pause dialogs. The title and the item tag come from the bundle's
     * item. A null item still reaches setItemTag, and the three item listeners return early when
     * the clicked view's tag is null.
     */
    private View createItemDialog(Bundle bundle, int firstTextId, int secondTextId,
                                  View.OnClickListener firstListener,
                                  View.OnClickListener secondListener) {
        DownloadDialogView view = new DownloadDialogView(this);
        if (downloadType == 0) {
            DownloadEpisodeInfo info = bundle.getParcelable("download_select_episode");
            if (info != null) {
                view.setTitle(info.title);
            }
            view.setItemTag(info);
        } else if (downloadType == 1) {
            DownloadBookInfo info = bundle.getParcelable("download_select_episode");
            if (info != null) {
                view.setTitle(info.title);
            }
            view.setItemTag(info);
        } else if (downloadType == 3) {
            DownloadAudioBookInfo info = bundle.getParcelable("download_select_episode");
            if (info != null) {
                view.setTitle(info.title);
            }
            view.setItemTag(info);
        }
        view.setFirstItemText(firstTextId);
        view.setSecondItemText(secondTextId);
        view.setFirstItemListener(firstListener);
        view.setSecondItemListener(secondListener);
        return view;
    }

    /**
     * Status 1, shown as loading, offers pause. Statuses 0 and 4, shown as paused and failed,
     * offer start. Every other status falls to default and opens nothing.
     */
    private void showTypedDialog(int state, Bundle bundle) {
        switch (state) {
            case 1:
                showDialogWithBundle("pause_dialog_tag", bundle);
                break;
            case 0:
            case 4:
                showDialogWithBundle("DOWNLOAD_START_DIALOG_TAG", bundle);
                break;
            default:
                break;
        }
    }

    private void showToast(int resId) {
        Toast toast = Toast.makeText(DownloadEpisodeListActivity.this, getString(resId),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Synchronized with cancelUpdate, so the flag test and the post happen as one step. For
     * example, calls at 0 ms and 300 ms queue one run at about 1000 ms, because the second call
     * finds the flag already set.
     */
    private synchronized void scheduleUpdate(boolean delay) {
        if (!updateScheduled) {
            updateScheduled = true;
            if (delay) {
                handler.postDelayed(updateRunnable, 1000);
            } else {
                handler.post(updateRunnable);
            }
        }
    }

    private synchronized void cancelUpdate() {
        updateScheduled = false;
        // removeCallbacks drops a run that is already queued, so onStop leaves nothing pending on
        // handler.
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * A null or empty selection does nothing and opens no dialog. Otherwise the dialog opened with
     * id 1009 stays up until delete broadcasts have emptied the adapter's selection in
     * downloadReceiver.
     */
    private void deleteEpisodes(ArrayList<DownloadEpisodeInfo> selectedList) {
        if (selectedList == null || selectedList.size() <= 0) {
            return;
        }
        showDialogById(1009);
        DownloadHelper.addEpisodes(this, selectedList);
    }

    /**
     * Same flow as deleteEpisodes, but for book rows.
     */
    private void deleteBooks(ArrayList<DownloadBookInfo> selectedList) {
        if (selectedList == null || selectedList.size() <= 0) {
            return;
        }
        showDialogById(1009);
        DownloadHelper.addBooks(this, selectedList);
    }

    /**
     * Same flow as deleteEpisodes, but for audio-book rows.
     */
    private void deleteAudioBooks(ArrayList<DownloadAudioBookInfo> selectedList) {
        if (selectedList == null || selectedList.size() <= 0) {
            return;
        }
        showDialogById(1009);
        DownloadHelper.addAudioBooks(this, selectedList);
    }

    /**
     * Selecting all only sets the checks and recolours the button. The button's selected flag is
     * set by selectAllClickListener, while clearing resets it here as well.
     */
    private void setAllSelected(boolean selected) {
        if (!selected) {
            adapter.clearSelection();
            selectAllView.setSelected(false);
            selectAllView.setText(R.string.all_select);
            selectAllView.setTextColor(getResources().getColor(R.color.all_select_color));
        } else {
            adapter.selectAll();
            selectAllView.setText(R.string.cancel_all_select);
            selectAllView.setTextColor(getResources().getColor(R.color.cancel_all_select_color));
        }
    }

    /**
     * For example, states [2, 1, 4] work out as follows: row 0 sets nothing, row 1 enables stop,
     * and row 2 enables start, so the loop breaks. With no rows both buttons are off. setSelected
     * drives their look, and setClickable decides whether taps reach the listeners.
     */
    private void updateButtons() {
        if (adapter == null) {
            return;
        }
        boolean startEnabled = false;
        boolean stopEnabled = false;
        int state = -1;
        for (int i = 0; i < adapter.getContentCount(); i++) {
            if (downloadType == 0) {
                DownloadEpisodeInfo info = (DownloadEpisodeInfo) adapter.getItem(i);
                state = info.downloadStatus;
            } else if (downloadType == 1) {
                DownloadBookInfo info = (DownloadBookInfo) adapter.getItem(i);
                state = info.downloadStatus;
            } else if (downloadType == 3) {
                DownloadAudioBookInfo info = (DownloadAudioBookInfo) adapter.getItem(i);
                state = info.downloadStatus;
            }
            // Once set, each flag is never reset, and the loop ends early as soon as both flags
            // are true.
            if (!startEnabled) {
                startEnabled = (state == 0 || state == 3
                        || state == 4);
            }
            if (!stopEnabled) {
                stopEnabled = (state == 1
                        || state == 5
                        || state == 6);
            }
            if (startEnabled && stopEnabled) {
                break;
            }
        }
        startAllView.setClickable(startEnabled);
        startAllView.setSelected(startEnabled);
        stopAllView.setClickable(stopEnabled);
        stopAllView.setSelected(stopEnabled);
    }

    private void registerReceiver() {
        // Registers all six actions whatever the type. onReceive filters them by downloadType.
        ReceiverUtils.registerActions(this, downloadReceiver, "download_update_comic_broadcast",
                "download_update_book_broadcast", "download_update_audio_book_broadcast",
                "download_delete_comic_broadcast", "download_delete_book_broadcast",
                "download_delete_audio_book_broadcast");
    }

    private void unregisterReceiver() {
        ReceiverUtils.unregister(this, downloadReceiver);
    }

    /**
     * Owns the row list, the edit-mode flag and the check set. View type 0 is a content row, and
     * any other view type is handed to StateListAdapter.
     */
    private class EpisodeAdapter<T> extends StateListAdapter {

        /**
         * Holds the same value as the activity's field, passed in by initAdapter.
         */
        private int downloadType;
        /**
         * Selection is keyed by bookId for comics (a comic episode's own id; its episodeId holds
         * the comic id), sourceId for books and episodeId for audio books, not by row position.
         * Rows that share a key are checked and unchecked together, and checks survive rows
         * moving.
         */
        private SparseBooleanArray checkedStates;
        /**
         * The list object given to setItems. removeItem edits it in place.
         */
        private ArrayList<T> items;
        /**
         * Cleared, refilled and returned by getSelectedItems, and shrunk by removeItem. The
         * activity's receiver checks isSelectedEmpty on it to tell when a multi-delete is done.
         */
        private ArrayList<T> selectedItems;
        /**
         * Read when holders are created and on every bind.
         */
        private boolean selectMode = false;

        public EpisodeAdapter(Context context, int downloadType) {
            super(context);
            this.downloadType = downloadType;
            checkedStates = new SparseBooleanArray();
        }

        @Override
        @NonNull
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(context).inflate(
                        R.layout.download_episode_list_item_layout, parent, false);
                // Each new holder is built in the current mode.
                return new EpisodeViewHolder(view, selectMode);
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                EpisodeViewHolder viewHolder = (EpisodeViewHolder) holder;
                Object object = items.get(position);
                if (downloadType == 0) {
                    if (object instanceof DownloadEpisodeInfo) {
                        DownloadEpisodeInfo info = (DownloadEpisodeInfo) object;
                        // Only comic rows load a cover, from savePath. Book and audio-book rows
                        // hide the cover view.
                        viewHolder.coverView.setImageURI(info.savePath);
                        viewHolder.titleView.setText(info.title);
                        viewHolder.statusView.setText(formatProgress(info.fileSize, info.progress));
                        setStatusText(context, viewHolder.downloadStatusView, info.downloadStatus);
                        // Both click listeners read this tag back as the row's item.
                        viewHolder.itemView.setTag(info);
                        // In select mode a row tap toggles its check through the adapter's own
                        // listener. Outside select mode, the activity's listener opens the item or
                        // shows its action dialog.
                        if (selectMode) {
                            viewHolder.checkBox.setChecked(checkedStates.get(info.bookId, false));
                            viewHolder.itemView.setOnClickListener(this.itemClickListener);
                        } else {
                            viewHolder.itemView.setOnClickListener(getActivity().itemClickListener);
                        }
                    }
                } else if (downloadType == 1) {
                    if (object instanceof DownloadBookInfo) {
                        DownloadBookInfo info = (DownloadBookInfo) object;
                        viewHolder.coverView.setVisibility(View.GONE);
                        viewHolder.titleView.setText(info.title);
                        viewHolder.statusView.setText(formatProgress(info.downloadedBytes, info.progress));
                        setStatusText(context, viewHolder.downloadStatusView, info.downloadStatus);
                        viewHolder.itemView.setTag(info);
                        if (selectMode) {
                            viewHolder.checkBox.setChecked(checkedStates.get(info.sourceId, false));
                            viewHolder.itemView.setOnClickListener(this.itemClickListener);
                        } else {
                            viewHolder.itemView.setOnClickListener(getActivity().itemClickListener);
                        }
                    }
                } else if (downloadType == 3) {
                    if (object instanceof DownloadAudioBookInfo) {
                        DownloadAudioBookInfo info = (DownloadAudioBookInfo) object;
                        viewHolder.coverView.setVisibility(View.GONE);
                        viewHolder.titleView.setText(info.title);
                        viewHolder.statusView.setText(formatProgress(info.downloadSize, info.downloadPercent));
                        setStatusText(context, viewHolder.downloadStatusView, info.downloadStatus);
                        viewHolder.itemView.setTag(info);
                        if (selectMode) {
                            viewHolder.checkBox.setChecked(checkedStates.get(info.episodeId, false));
                            viewHolder.itemView.setOnClickListener(this.itemClickListener);
                        } else {
                            viewHolder.itemView.setOnClickListener(getActivity().itemClickListener);
                        }
                    }
                }
                viewHolder.setSelectMode(selectMode);
            } else {
                super.onBindViewHolder(holder, position);
            }
        }

        @Override
        protected int getContentCount() {
            // Returns zero before setItems, so count-based loops and the receiver's finish check
            // treat that state as an empty list.
            return items == null ? 0 : items.size();
        }

        public void setItems(ArrayList<T> items) {
            // Keeps the caller's list rather than a copy, then calls setState(0).
            this.items = items;
            setState(0);
        }

        public T getItem(int position) {
            // Positions index items directly, so callers loop only up to getContentCount() - 1.
            return items.get(position);
        }

        /**
         * A null or empty list does nothing, and delete stays disabled. Otherwise the set is
         * rebuilt from every current row's key, all rows are rebound and delete is enabled. append
         * overwrites an existing key, so rows sharing a key produce one entry.
         */
        public void selectAll() {
            if (items != null && items.size() > 0) {
                checkedStates.clear();
                for (T item : items) {
                    if (downloadType == 0) {
                        DownloadEpisodeInfo episodeInfo = (DownloadEpisodeInfo) item;
                        checkedStates.append(episodeInfo.bookId, true);
                    } else if (downloadType == 1) {
                        DownloadBookInfo bookInfo = (DownloadBookInfo) item;
                        checkedStates.append(bookInfo.sourceId, true);
                    } else if (downloadType == 3) {
                        DownloadAudioBookInfo audioBookInfo = (DownloadAudioBookInfo) item;
                        checkedStates.append(audioBookInfo.episodeId, true);
                    }
                }
                notifyDataSetChanged();
                setDeleteEnabled(true);
            }
        }

        /**
         * Also disables delete. The select-all button itself is reset by setAllSelected.
         */
        public void clearSelection() {
            checkedStates.clear();
            notifyDataSetChanged();
            setDeleteEnabled(false);
        }

        /**
         * Switching mode in either direction clears the checks and disables delete.
         */
        public void setSelectMode(boolean selectMode) {
            this.selectMode = selectMode;
            checkedStates.clear();
            setState(0);
            setDeleteEnabled(false);
        }

        /**
         * Returns the rows whose key is checked, in list order. The same list object is returned
         * every time and is cleared first, so calling this again changes an earlier result. For
         * example, keys 7, 9, 7 with 7 checked give rows one and three.
         */
        public ArrayList<T> getSelectedItems() {
            if (selectedItems == null) {
                selectedItems = new ArrayList<T>();
            } else {
                selectedItems.clear();
            }
            if (items != null && items.size() > 0) {
                for (T item : items) {
                    if (downloadType == 0) {
                        DownloadEpisodeInfo episodeInfo = (DownloadEpisodeInfo) item;
                        if (checkedStates.get(episodeInfo.bookId, false)) {
                            selectedItems.add(item);
                        }
                    } else if (downloadType == 1) {
                        DownloadBookInfo bookInfo = (DownloadBookInfo) item;
                        if (checkedStates.get(bookInfo.sourceId, false)) {
                            selectedItems.add(item);
                        }
                    } else if (downloadType == 3) {
                        DownloadAudioBookInfo audioBookInfo = (DownloadAudioBookInfo) item;
                        if (checkedStates.get(audioBookInfo.episodeId, false)) {
                            selectedItems.add(item);
                        }
                    }
                }
            }
            return selectedItems;
        }

        /**
         * Matches by each type's key rather than by object identity, because the item arrives
         * unparcelled from a broadcast. Only the first matching entry in each list is removed.
         */
        public void removeItem(T object) {
            if (object instanceof DownloadEpisodeInfo) {
                DownloadEpisodeInfo info = (DownloadEpisodeInfo) object;
                if (selectedItems != null && selectedItems.size() > 0) {
                    int selectedCount = selectedItems.size();
                    for (int i = 0; i < selectedCount; i++) {
                        DownloadEpisodeInfo episodeInfo = (DownloadEpisodeInfo) selectedItems.get(i);
                        if (episodeInfo.bookId == info.bookId) {
                            // Breaking right after the removal keeps the loop bound, taken before
                            // the list shrank, from running past the end.
                            selectedItems.remove(i);
                            break;
                        }
                    }
                }
                if (items != null && items.size() > 0) {
                    int count = items.size();
                    for (int i = 0; i < count; i++) {
                        DownloadEpisodeInfo episodeInfo = (DownloadEpisodeInfo) items.get(i);
                        if (episodeInfo.bookId == info.bookId) {
                            items.remove(i);
                            break;
                        }
                    }
                }
            } else if (object instanceof DownloadBookInfo) {
                DownloadBookInfo info = (DownloadBookInfo) object;
                if (selectedItems != null && selectedItems.size() > 0) {
                    int selectedCount = selectedItems.size();
                    for (int i = 0; i < selectedCount; i++) {
                        DownloadBookInfo bookInfo = (DownloadBookInfo) selectedItems.get(i);
                        if (bookInfo.sourceId == info.sourceId) {
                            selectedItems.remove(i);
                            break;
                        }
                    }
                }
                if (items != null && items.size() > 0) {
                    int count = items.size();
                    for (int i = 0; i < count; i++) {
                        DownloadBookInfo bookInfo = (DownloadBookInfo) items.get(i);
                        if (bookInfo.sourceId == info.sourceId) {
                            items.remove(i);
                            break;
                        }
                    }
                }
            } else if (object instanceof DownloadAudioBookInfo) {
                DownloadAudioBookInfo info = (DownloadAudioBookInfo) object;
                if (selectedItems != null && selectedItems.size() > 0) {
                    int selectedCount = selectedItems.size();
                    for (int i = 0; i < selectedCount; i++) {
                        DownloadAudioBookInfo audioBookInfo = (DownloadAudioBookInfo) selectedItems.get(i);
                        if (audioBookInfo.episodeId == info.episodeId) {
                            selectedItems.remove(i);
                            break;
                        }
                    }
                }
                if (items != null && items.size() > 0) {
                    int count = items.size();
                    for (int i = 0; i < count; i++) {
                        DownloadAudioBookInfo audioBookInfo = (DownloadAudioBookInfo) items.get(i);
                        if (audioBookInfo.episodeId == info.episodeId) {
                            items.remove(i);
                            break;
                        }
                    }
                }
            }
            // setState(0) runs only once no selected rows remain.
            if (selectedItems == null || selectedItems.isEmpty()) {
                setState(0);
            }
        }

        /**
         * Fills download_progress with three values: StorageInfo.formatSize of the byte count with
         * 2 as its second argument, the progress value, and a percent sign passed as an argument.
         * Comics pass fileSize, books downloadedBytes and audio books downloadSize.
         */
        private String formatProgress(long bytesDownloaded, float progress) {
            StringBuilder builder = new StringBuilder();
            String progressText = DownloadEpisodeListActivity.this.getResources().getString(R.string.download_progress,
                    StorageInfo.formatSize(bytesDownloaded, 2), progress, "%");
            builder.append(progressText);
            return builder.toString();
        }

        /**
         * Status 1 shows loading, 5 and 6 show waiting, 4 shows failure in red, 0 shows paused and
         * 2 shows success. Any other status, 3 included, sets neither the text nor the colour.
         */
        public final void setStatusText(Context context, TextView textView, int status) {
            switch (status) {
                case 1:
                    textView.setText(context.getResources().getString(
                            R.string.download_state_loading));
                    textView.setTextColor(context.getResources()
                            .getColor(R.color.green_text_color));
                    break;
                case 5:
                case 6:
                    textView.setTextColor(context.getResources()
                            .getColor(R.color.green_text_color));
                    textView.setText(context.getResources().getString(
                            R.string.download_state_waiting));
                    break;
                case 4:
                    textView.setText(context.getResources().getString(
                            R.string.download_state_failure));
                    textView.setTextColor(context.getResources().getColor(R.color.text_red_color));
                    break;
                case 0:
                    textView.setText(context.getResources().getString(
                            R.string.download_state_pause));
                    textView.setTextColor(context.getResources()
                            .getColor(R.color.green_text_color));
                    break;
                case 2:
                    textView.setText(context.getResources().getString(
                            R.string.download_state_success));
                    textView.setTextColor(context.getResources()
                            .getColor(R.color.green_text_color));
                    break;
                default:
                    break;
            }
        }

        /**
         * Looks only at keys of rows still in the list, so a check left on a removed row does not
         * keep delete enabled. It returns at the first checked row.
         */
        private boolean hasChecked() {
            if (items != null && items.size() > 0) {
                for (T item : items) {
                    if (downloadType == 0) {
                        DownloadEpisodeInfo episodeInfo = (DownloadEpisodeInfo) item;
                        if (checkedStates.get(episodeInfo.bookId, false)) {
                            return true;
                        }
                    } else if (downloadType == 1) {
                        DownloadBookInfo bookInfo = (DownloadBookInfo) item;
                        if (checkedStates.get(bookInfo.sourceId, false)) {
                            return true;
                        }
                    } else if (downloadType == 3) {
                        DownloadAudioBookInfo audioBookInfo = (DownloadAudioBookInfo) item;
                        if (checkedStates.get(audioBookInfo.episodeId, false)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * True before the first getSelectedItems call as well as after every selected row is
         * removed. A single-item delete never fills the list, so it counts as finished on its
         * first broadcast.
         */
        public boolean isSelectedEmpty() {
            return selectedItems == null || selectedItems.isEmpty();
        }

        /**
         * Lets the adapter and its listener reach the activity's setDeleteEnabled and its row
         * listener.
         */
        final DownloadEpisodeListActivity getActivity() {
            return DownloadEpisodeListActivity.this;
        }

        /**
         * Handles a row tap in select mode. It flips the check for the row's key, with append
         * overwriting the old entry, and rebinds every row so rows sharing the key update
         * together. Delete stays enabled only while some current row is checked.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    if (downloadType == 0) {
                        DownloadEpisodeInfo episodeInfo = (DownloadEpisodeInfo) tag;
                        boolean isChecked = checkedStates.get(episodeInfo.bookId, false);
                        checkedStates.append(episodeInfo.bookId, !isChecked);
                    } else if (downloadType == 1) {
                        DownloadBookInfo bookInfo = (DownloadBookInfo) tag;
                        boolean isChecked = checkedStates.get(bookInfo.sourceId, false);
                        checkedStates.append(bookInfo.sourceId, !isChecked);
                    } else if (downloadType == 3) {
                        DownloadAudioBookInfo audioBookInfo = (DownloadAudioBookInfo) tag;
                        boolean isChecked = checkedStates.get(audioBookInfo.episodeId, false);
                        checkedStates.append(audioBookInfo.episodeId, !isChecked);
                    }
                }
                notifyDataSetChanged();
                getActivity().setDeleteEnabled(hasChecked());
            }

        };
    }
}
