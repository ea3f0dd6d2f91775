/*
 * Shows the reading history as a list of checkable rows and deletes the checked rows. onCreate
 * binds the views, installs HistoryAdapter and asks LocalSyncManager for the history, which
 * reaches the adapter on the UI thread. Row taps and the select-all button change the adapter's
 * selection set, and the adapter calls back into the activity to enable or disable the delete
 * button. The delete button opens a confirmation dialog. Its confirm action splits the selection
 * by kind, deletes each group through its own store and removes the rows, then finishes the
 * activity when none remain.
 */
package com.sysato.comic.activity;

import android.content.Context;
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
import com.sysato.comic.db.BookHistoryProvider;
import com.sysato.comic.db.ComicHistoryProvider;
import com.sysato.comic.db.VideoDataProvider;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.CartoonListViewHolder;
import com.sysato.comic.logics.CloudHistorySync;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ComicDetailResult.ComicDetail;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.page.lifecycle.PageObserver;

import app.adapter.StateListAdapter;
import app.selection.AppUtils;
import app.selection.ComicListCallback;
import app.selection.LocalSyncManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HistoryManagerActivity extends DarkTitleBarActivity {

    private RecyclerView recyclerView;
    /**
     * Created in setupRecycler. The loader callback, the click handlers and the confirm dialog all
     * reach the rows through this field.
     */
    private HistoryAdapter adapter;
    /**
     * Its selected state doubles as the select-all toggle: selected means every row was marked,
     * and the next tap clears all marks.
     */
    private TextView selectAllView;
    private TextView deleteView;

    // Deletes the checked entries of each kind and closes the page once the list is empty.
    private void deleteSelectedItems(HistoryAdapter adapter) {
        // The four getters are separate filters over the rows still in comics. A row whose kind
        // passes more than one PrefsHelper test is collected only by the first group that takes
        // it, because removeItems drops it before the next getter runs.
        ArrayList<Integer> ids = adapter.getSelectedComicIds();
        if (ids.size() > 0) {
            // The session state picks the store call for each group. Logged-in sessions use the
            // calls for login history or for marking records hidden or deleted, and guests delete
            // the records outright; the same split repeats for each kind below.
            if (UserSession.isLoggedIn()) {
                ComicHistoryProvider.deleteLoginHistory(ids);
            } else {
                ComicHistoryProvider.deleteLocalHistory(ids);
            }
            // Removing now keeps the later getters from returning these ids again. selectedIds
            // still holds them, but every getter only consults rows that are present in comics.
            this.adapter.removeItems(ids);
        }
        ids = adapter.getSelectedBookIds();
        if (ids.size() > 0) {
            if (UserSession.isLoggedIn()) {
                BookHistoryProvider.markHistoryHidden(ids);
            } else {
                BookHistoryProvider.deleteHistory(ids);
            }
            this.adapter.removeItems(ids);
        }
        ids = adapter.getSelectedVideoIds();
        if (ids.size() > 0) {
            if (UserSession.isLoggedIn()) {
                VideoDataProvider.markHistoryDeleted(ids);
            } else {
                VideoDataProvider.deleteHistoryByComicIds(ids);
            }
            this.adapter.removeItems(ids);
        }
        ids = adapter.getSelectedOtherIds();
        if (ids.size() > 0) {
            if (UserSession.isLoggedIn()) {
                HistoryDao.markRecordsDeleted(ids);
            } else {
                HistoryDao.deleteRecords(ids);
            }
            this.adapter.removeItems(ids);
        }
        // One sync request covers all four groups, and it is sent only for logged-in sessions.
        if (UserSession.isLoggedIn()) {
            CloudHistorySync.requestSync();
        }

        // Example: deleting all three rows of a three-row list leaves comics empty, so hasItems
        // returns false and the page closes. Deleting one of the three keeps the page open.
        if (!this.adapter.hasItems()) {
            finish();
        }
    }

    /**
     * The load is asynchronous. Until the callback arrives, comics is null and getContentCount
     * reports zero content rows.
     */
    private void loadComics() {
        LocalSyncManager.LocalSyncLoader.loadHistory(new ComicListCallback() {
            @Override
            public void onResult(@NotNull final ArrayList<ComicDetail> comics) {
                // The loader calls back on its worker thread; the adapter is changed on the UI
                // thread, as in FavoriteManagerActivity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setComics(comics);
                    }
                });
            }
        });
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this activity as its Context. It must exist before loadComics runs,
        // because the loader callback writes into it.
        adapter = new HistoryAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recycler);
        selectAllView = findViewById(R.id.select_all);
        deleteView = findViewById(R.id.delete);
        // Each tap toggles between marking every loaded row and clearing all marks, and swaps the
        // label and color to match. The adapter calls updateDeleteButton itself.
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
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
                // The tap is ignored when no row of any kind is checked, so the confirmation
                // dialog only opens with something to delete.
                if (adapter.getSelectedComicIds().size() > 0
                        || adapter.getSelectedBookIds().size() > 0
                        || adapter.getSelectedVideoIds().size() > 0
                        || adapter.getSelectedOtherIds().size() > 0) {
                    showDialog("delete_dialog_tag");
                }
            }
        });
    }

    /**
     * Called by the adapter after selection changes and by the confirm handler after a delete. The
     * enabled state, the clickable state and the text color all follow canDelete.
     */
    public void updateDeleteButton(boolean canDelete) {
        deleteView.setEnabled(canDelete);
        deleteView.setClickable(canDelete);
        if (canDelete) {
            deleteView.setTextColor(getResources().getColor(R.color.can_delete_color));
        } else {
            deleteView.setTextColor(getResources().getColor(R.color.can_not_delete_color));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.person_history_text);
        setContentView(R.layout.activity_history_manager);
        // bindViews must come before setupRecycler, which uses recyclerView. setupRecycler must
        // come before loadComics, whose callback uses adapter.
        bindViews();
        setupRecycler();
        loadComics();

        // Registers a PageObserver on the lifecycle so that it receives this activity's lifecycle
        // events.
        PageObserver pageObserver = new PageObserver(this, "14");
        getLifecycle().addObserver(pageObserver);
    }

    @Override
    protected View createDialogViewByTag(String tag) {
        // Builds the view for showDialog("delete_dialog_tag"). Other tags fall back to the base
        // activity.
        if ("delete_dialog_tag".equals(tag)) {
            ConfirmMessageView deleteView = new ConfirmMessageView(this);
            deleteView.setMessage(R.string.confirm_delete);
            deleteView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The delete runs first and the button is disabled after it, because the rows
                    // that had enabled it are gone. The dialog is closed last.
                    deleteSelectedItems(adapter);
                    updateDeleteButton(false);
                    dismissDialog("delete_dialog_tag");
                }
            });
            deleteView.setCancelViewVisible(true);
            deleteView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog("delete_dialog_tag");
                }
            });
            return deleteView;
        }
        return super.createDialogViewByTag(tag);
    }

    /**
     * Content rows use view type 0 and are built and bound here. Every other view type is left to
     * StateListAdapter.
     */
    private class HistoryAdapter extends StateListAdapter {

        /**
         * Keyed by comicId rather than by position, so marks stay with their row when removals
         * shift positions. Ids of removed rows stay in the map but are ignored, because every
         * lookup walks comics.
         */
        private SparseBooleanArray selectedIds = new SparseBooleanArray();
        /**
         * Null until the loader calls setComics. Every reader checks for null except
         * onBindViewHolder and removeItems, and those only run when rows exist.
         */
        private List<ComicDetail> comics;
        /**
         * Shared by all content rows. It reads the ComicDetail that onBindViewHolder stores as the
         * row view's tag.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (null == tag || !(tag instanceof ComicDetail)) {
                    return;
                }
                ComicDetail detail = (ComicDetail) tag;
                // Flips the mark for this id. append overwrites an existing key, so tapping a
                // marked row unmarks it. Example: get(42, false) is false, so 42 is stored as
                // true, and the next tap stores false.
                selectedIds.append(detail.comicId, !selectedIds.get(detail.comicId, false));
                // Redraws all rows so that the tapped row's check box shows the new state.
                notifyDataSetChanged();
                // Delete stays enabled only while at least one loaded row is marked.
                getActivity().updateDeleteButton(hasSelection());
            }
        };

        /**
         * Only true entries for rows still in comics count, so stale marks left by deleted rows
         * never re-enable the delete button.
         */
        private boolean hasSelection() {
            if (null != comics && comics.size() > 0) {
                for (ComicDetail comic : comics) {
                    if (selectedIds.get(comic.comicId, false)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public HistoryAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getContentCount() {
            return null != comics ? comics.size() : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0:
                    // Uses the adapter position directly as the index into comics, so content rows
                    // are expected to start at position 0.
                    ComicDetail comic = comics.get(position);
                    CartoonListViewHolder comicHolder = ((CartoonListViewHolder) holder);
                    comicHolder.coverView.setImageURI(comic.imgUrl);
                    comicHolder.titleView.setText(comic.title);
                    comicHolder.authorView.setText(getResources().getString(R.string.category_item_author, comic.author));
                    AppUtils.setEpisodeText(context, comicHolder.statusView,
                            comic.episodesCount, comic.status,
                            comic.type);
                    // Picks the last-read text by comic.type. Type 2 passes lastEpisode plus one,
                    // types 1, 3 and 4 pass lastNaturalEpisode, and any other type gets no history
                    // call.
                    switch (comic.type) {
                        case 1:
                            AppUtils.setPersonLastHistory(context, comicHolder.readHistoryView, comic.lastNaturalEpisode,
                                    comic.episodesCount);
                            break;
                        case 2:
                            AppUtils.setPersonVideoLastHistoryAgain(context, comicHolder.readHistoryView,
                                    comic.lastEpisode + 1, comic.episodesCount);
                            break;
                        case 3:
                            AppUtils.setPersonBookLastHistory(context, comicHolder.readHistoryView, comic.lastNaturalEpisode,
                                    comic.episodesCount);
                            break;
                        case 4:
                            AppUtils.setPersonVideoLastHistory(context, comicHolder.readHistoryView, comic.lastNaturalEpisode,
                                    comic.episodesCount);
                            break;
                    }
                    // The tag carries the row's model to itemClickListener.
                    comicHolder.itemView.setTag(comic);
                    comicHolder.itemView.setOnClickListener(itemClickListener);
                    comicHolder.checkBox.setVisibility(View.VISIBLE);
                    // Ids that were never tapped read as false through the default argument.
                    comicHolder.checkBox.setChecked(selectedIds.get(comic.comicId, false));
                    break;
                // Non-content rows are bound by StateListAdapter.
                default:
                    super.onBindViewHolder(holder, position);
                    break;
            }
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    View view = LayoutInflater.from(context).inflate(R.layout.history_item_layout,
                            parent, false);
                    return new CartoonListViewHolder(view);
                default:
                    return super.onCreateViewHolder(parent, viewType);
            }
        }

        /**
         * Empties the whole map, including marks of rows already removed. It disables delete even
         * when nothing was marked.
         */
        public void clearSelection() {
            selectedIds.clear();
            notifyDataSetChanged();
            updateDeleteButton(false);
        }

        /**
         * Matches by comicId against the current rows. Ids with no matching row are skipped, and
         * when rows share an id, each occurrence of that id in ids removes only the first match.
         */
        public void removeItems(ArrayList<Integer> ids) {
            if (null != ids && ids.size() > 0) {
                for (Integer id : ids) {
                    // j caches the starting size. The break right after remove leaves the loop
                    // before that stale bound can index past the shrunken list. Example: rows 5,
                    // 7, 9 with ids [7] remove index 1 and leave 5, 9.
                    for (int i = 0, j = comics.size(); i < j; i++) {
                        ComicDetail detail = comics.get(i);
                        if (id == detail.comicId) {
                            comics.remove(i);
                            break;
                        }
                    }
                }
                // One full refresh after all removals, rather than one refresh per removed row.
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the selected ids that pass isAudioBook. The result is empty, never null,
         * when nothing is loaded or selected, and the same holds for the three methods below.
         */
        public ArrayList<Integer> getSelectedOtherIds() {
            ArrayList<Integer> ids = new ArrayList<>();
            if (null != comics && comics.size() > 0) {
                for (ComicDetail detail : comics) {
                    if (PrefsHelper.isAudioBook(detail) && selectedIds.get(detail.comicId, false)) {
                        ids.add(detail.comicId);
                    }
                }
            }
            return ids;
        }

        /**
         * Supplies the book group in deleteSelectedItems, using PrefsHelper.isBook as the filter.
         */
        public ArrayList<Integer> getSelectedBookIds() {
            ArrayList<Integer> ids = new ArrayList<>();
            if (null != comics && comics.size() > 0) {
                for (ComicDetail detail : comics) {
                    if (PrefsHelper.isBook(detail) && selectedIds.get(detail.comicId, false)) {
                        ids.add(detail.comicId);
                    }
                }
            }
            return ids;
        }

        /**
         * Supplies the comic group, which deleteSelectedItems handles first.
         */
        public ArrayList<Integer> getSelectedComicIds() {
            ArrayList<Integer> ids = new ArrayList<>();
            if (null != comics && comics.size() > 0) {
                for (ComicDetail detail : comics) {
                    if (PrefsHelper.isComic(detail) && selectedIds.get(detail.comicId, false)) {
                        ids.add(detail.comicId);
                    }
                }
            }
            return ids;
        }

        /**
         * Supplies the video group in deleteSelectedItems, using PrefsHelper.isVideo as the
         * filter.
         */
        public ArrayList<Integer> getSelectedVideoIds() {
            ArrayList<Integer> ids = new ArrayList<>();
            if (null != comics && comics.size() > 0) {
                for (ComicDetail detail : comics) {
                    if (PrefsHelper.isVideo(detail) && selectedIds.get(detail.comicId, false)) {
                        ids.add(detail.comicId);
                    }
                }
            }
            return ids;
        }

        /**
         * Checked after a delete to decide whether the activity finishes.
         */
        public boolean hasItems() {
            return null != comics && comics.size() > 0;
        }

        /**
         * With no rows loaded nothing changes, and the delete button keeps its current state.
         * Otherwise every row is marked and delete is enabled.
         */
        public void selectAll() {
            if (null != comics && comics.size() > 0) {
                for (ComicDetail detail : comics) {
                    selectedIds.append(detail.comicId, true);
                }
                notifyDataSetChanged();
                updateDeleteButton(true);
            }
        }

        public void setComics(List<ComicDetail> comics) {
            // Keeps the given list itself, so removeItems later edits the loader's list. It then
            // calls setState(0) on the base adapter.
            this.comics = comics;
            setState(0);
        }

        /**
         * Gives itemClickListener the enclosing activity so it can update the delete button.
         */
        final HistoryManagerActivity getActivity() {
            return HistoryManagerActivity.this;
        }
    }
}
