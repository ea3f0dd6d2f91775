/*
 * Shows the downloaded items of one kind, lets the user check rows or select them all, and deletes
 * the checked ones after a confirm dialog. onCreate reads the kind from the intent, wires the
 * buttons, builds the adapter, registers the delete receiver and loads the list from
 * DownloadHelper. Check marks live in the adapter, keyed by comicId, and the delete button's
 * enabled state follows them. Confirming copies the selection into selectedList and asks
 * DownloadHelper to delete it. The receiver then removes each item as its broadcast arrives and
 * tidies up once selectedList is empty.
 */
package com.sysato.comic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.DownloadViewHolder;
import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.page.lifecycle.PageObserver;

import app.adapter.StateListAdapter;
import app.download.DownloadHelper;
import app.selection.AppUtils;
import app.selection.ReceiverUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadManagerActivity extends DarkTitleBarActivity {
    private static final String TAG3 = ComicLog.buildTag("DownloadManagerActivity");
    private RecyclerView recyclerView;
    private TextView selectAllView;
    private TextView deleteView;
    private DownloadAdapter adapter;
    /**
     * Page kind taken from the "type" extra; only 0, 1 and 3 are handled, and any other value
     * loads nothing and deletes nothing.
     */
    private int type;
    /**
     * Items still waiting for their delete broadcast; set when the delete is confirmed and shrunk
     * by deleteReceiver.
     */
    private ArrayList<DownloadDetailInfo> selectedList;

    /**
     * Rows of view type 0 are downloads; every other view type is created and bound by
     * StateListAdapter.
     */
    private class DownloadAdapter extends StateListAdapter {
        private List<DownloadDetailInfo> items;
        /**
         * Keyed by comicId rather than position, so check marks stay with their item when rows
         * shift after a removal; a missing key counts as unchecked.
         */
        private SparseBooleanArray checkedStates = new SparseBooleanArray();
        private View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                if (obj != null && obj instanceof DownloadDetailInfo) {
                    DownloadDetailInfo info = (DownloadDetailInfo) obj;
                    // Toggles the mark, e.g. comicId 42 with no entry reads false and is stored as
                    // true; a second click stores false.
                    boolean checked = checkedStates.get(info.comicId, false);
                    checkedStates.append(info.comicId, !checked);
                    notifyDataSetChanged();
                    // Recomputed instead of set to true, because this click may have unchecked the
                    // last checked item.
                    setDeleteEnabled(hasCheckedItems());
                }
            }
        };

        public DownloadAdapter(Context context) {
            super(context);
        }

        /**
         * Looks only at ids of items still in the list, so leftover marks for removed items never
         * enable delete.
         */
        private boolean hasCheckedItems() {
            if (items == null || items.size() <= 0) {
                return false;
            }
            for (DownloadDetailInfo item : items) {
                boolean selected = checkedStates.get(item.comicId, false);
                if (selected) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected int getContentCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            int itemViewType = getItemViewType(position);
            // Position indexes items directly, which assumes content rows come before any state
            // rows of the base adapter.
            if (itemViewType == 0) {
                DownloadDetailInfo info = items.get(position);
                DownloadViewHolder viewHolder = (DownloadViewHolder) holder;
                viewHolder.cover.setImageURI(info.imageUrl);
                viewHolder.title.setText(info.title);
                viewHolder.author.setText(getResources().getString(R.string.category_item_author, info.author));

                AppUtils.setEpisodeText(context, viewHolder.status, info.episodeCount, info.status, info.type);
                viewHolder.downloadProgress.setText(DownloadHelper.getDownloadSummary(context, type, info.comicId));
                // The tag is how the shared itemClickListener finds which item a row shows.
                viewHolder.itemView.setTag(info);
                viewHolder.itemView.setOnClickListener(itemClickListener);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // Set on every bind because holders are recycled and would otherwise keep another
                // item's check state.
                viewHolder.checkBox.setChecked(checkedStates.get(info.comicId, false));
            } else {
                super.onBindViewHolder(holder, position);
            }
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(context).inflate(R.layout.download_item_layout, parent, false);
                return new DownloadViewHolder(view);
            } else {
                return super.onCreateViewHolder(parent, viewType);
            }
        }

        public void clearSelection() {
            checkedStates.clear();
            notifyDataSetChanged();
            setDeleteEnabled(false);
        }

        /**
         * Removes only the first item with a matching comicId; the break also stops the loop
         * before it reads past the shrunken list.
         */
        public void removeItem(DownloadDetailInfo info) {
            int length = items.size();
            for (int i = 0; i < length; i++) {
                DownloadDetailInfo tmp = items.get(i);
                if (info.comicId == tmp.comicId) {
                    items.remove(i);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a new list in display order each call, empty when nothing is loaded or checked.
         */
        public ArrayList<DownloadDetailInfo> getSelectedItems() {
            ArrayList<DownloadDetailInfo> list = new ArrayList<>();
            if (items == null || items.size() <= 0) {
                return list;
            }
            for (DownloadDetailInfo item : items) {
                boolean selected = checkedStates.get(item.comicId, false);
                if (selected) {
                    list.add(item);
                }
            }
            return list;
        }

        /**
         * On an empty list it returns early, leaving the delete button as it was.
         */
        public void selectAll() {
            if (items == null || items.size() <= 0) {
                return;
            }
            for (DownloadDetailInfo item : items) {
                checkedStates.append(item.comicId, true);
            }
            notifyDataSetChanged();
            setDeleteEnabled(true);
        }

        public void setItems(List<DownloadDetailInfo> items) {
            // The list is held by reference, so removeItem also shrinks the list that was passed
            // in.
            this.items = items;
            setState(0);
        }
    }

    /**
     * Picks the delete call for the page kind; the dialog with id 1009 is shown even when the kind
     * matches no case.
     */
    private void deleteDownloads(ArrayList<DownloadDetailInfo> infos) {
        switch (type) {
            case 0:
                DownloadHelper.deleteAllEpisodes(this, infos);
                break;
            case 1:
                DownloadHelper.deleteAllBooks(this, infos);
                break;
            case 3:
                DownloadHelper.deleteAllAudioBooks(this, infos);
                break;
        }
        showDialogById(1009);
    }

    /**
     * Maps the page kind to DownloadHelper's type codes: 0 to 1, 1 to 3 and 3 to 4.
     */
    private void loadDownloads() {
        ArrayList<DownloadDetailInfo> infos;
        switch (type) {
            case 0:
                infos = DownloadHelper.getDetailsByType(1);
                if (adapter != null) {
                    adapter.setItems(infos);
                }
                break;
            case 1:
                infos = DownloadHelper.getDetailsByType(3);
                if (adapter != null) {
                    adapter.setItems(infos);
                }
                break;
            case 3:
                infos = DownloadHelper.getDetailsByType(4);
                if (adapter != null) {
                    adapter.setItems(infos);
                }
                break;
        }
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DownloadAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void readTypeFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to 0 when the extra is absent; with no intent the field keeps its default
            // of 0.
            type = intent.getIntExtra("type", 0);
        }
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        selectAllView = (TextView) findViewById(R.id.select_all);
        deleteView = (TextView) findViewById(R.id.delete);
        // The adapter field is still null here, but these listeners only read it on a click, after
        // setupRecyclerView has run.
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's selected flag records which action the next tap performs: select
                // everything, or clear the selection and restore the label and color.
                boolean selected = v.isSelected();
                if (selected) {
                    v.setSelected(false);
                    adapter.clearSelection();
                    selectAllView.setText(R.string.all_select);
                    selectAllView.setTextColor(getResources().getColor(R.color.all_select_color));
                } else {
                    v.setSelected(true);
                    adapter.selectAll();
                    selectAllView.setText(R.string.cancel_all_select);
                    selectAllView.setTextColor(getResources().getColor(R.color.cancel_all_select_color));
                }
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<DownloadDetailInfo> selectedItems = adapter.getSelectedItems();
                // With nothing checked the tap does nothing, so no empty confirm dialog appears.
                if (selectedItems.size() > 0) {
                    showDialog("delete_dialog_tag");
                }
            }
        });
    }

    // Drops each deleted item from the list; once all are gone, stops idle downloads and closes an empty page.
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ComicLog.logSilent(TAG3, "onReceive: action = " + action);
            if ("download_delete_detail_broadcast".equals(action)) {
                DownloadDetailInfo info = (DownloadDetailInfo) intent.getSerializableExtra("download_detail_info");
                if (info != null) {
                    if (selectedList != null && selectedList.size() > 0) {
                        ComicLog.logSilent(TAG3, "onReceive: delete = " + info.title);
                        int length = selectedList.size();
                        // The break is required because removing shrinks selectedList while the
                        // loop bound stays at the old length.
                        for (int i = 0; i < length; i++) {
                            DownloadDetailInfo tmp = selectedList.get(i);
                            if (tmp != null && tmp.comicId == info.comicId) {
                                selectedList.remove(i);
                                if (adapter != null) {
                                    adapter.removeItem(tmp);
                                }
                                break;
                            }
                        }
                    }
                }

                // Runs after every broadcast of this action, including one without an item or one
                // arriving when no deletion was confirmed.
                if (selectedList == null || selectedList.size() == 0) {
                    dismissProgressDialog();

                    // Download stopping happens only for kinds 0 and 1, and only when nothing of
                    // that kind is unfinished.
                    if (type == 0 && !DownloadHelper.hasUnfinishedEpisode()) {
                        DownloadHelper.stopAllEpisodes(DownloadManagerActivity.this);
                    } else if (type == 1 && !DownloadHelper.hasUnfinishedBook()) {
                        DownloadHelper.stopAllBooks(DownloadManagerActivity.this);
                    }

                    // Closes the page once the last row has been deleted.
                    if (adapter != null && adapter.getContentCount() == 0) {
                        finish();
                    }
                }
            }
        }
    };

    private void registerDeleteReceiver() {
        ReceiverUtils.registerActions(this, deleteReceiver, "download_delete_detail_broadcast");
    }

    private void unregisterDeleteReceiver() {
        ReceiverUtils.unregister(this, deleteReceiver);
    }

    /**
     * Clickable is toggled together with enabled, and the text color marks the state.
     */
    public void setDeleteEnabled(boolean enabled) {
        deleteView.setEnabled(enabled);
        deleteView.setClickable(enabled);
        if (enabled) {
            deleteView.setTextColor(getResources().getColor(R.color.can_delete_color));
        } else {
            deleteView.setTextColor(getResources().getColor(R.color.can_not_delete_color));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.person_download_text);
        setContentView(R.layout.activity_download_manager);
        // The kind must be read before loadDownloads, and the views found before the adapter is
        // attached to the RecyclerView.
        readTypeFromIntent();
        initViews();
        setupRecyclerView();
        registerDeleteReceiver();
        loadDownloads();

        PageObserver observer = new PageObserver(this, "16");
        getLifecycle().addObserver(observer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterDeleteReceiver();
    }

    @Override
    protected View createDialogViewByTag(String tag) {
        if ("delete_dialog_tag".equals(tag)) {
            ConfirmMessageView confirmView = new ConfirmMessageView(this);
            confirmView.setMessage(R.string.confirm_delete);
            confirmView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes a snapshot of the selection so deleteReceiver can tell when every
                    // requested item has been reported deleted.
                    selectedList = adapter.getSelectedItems();
                    deleteDownloads(selectedList);
                    // Only the button is disabled; the check marks stay in the adapter until their
                    // rows are removed.
                    setDeleteEnabled(false);
                    dismissDialog("delete_dialog_tag");
                }
            });
            confirmView.setCancelViewVisible(true);
            confirmView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("delete_dialog_tag");
                }
            });
            return confirmView;
        }
        // Tags other than the delete confirmation are built by the superclass.
        return super.createDialogViewByTag(tag);
    }


}
