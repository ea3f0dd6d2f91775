/*
 * Lists the comics the user has read, fetched with request code 1302, and lets entries be selected
 * and removed in bulk. The data comes from TaskManager.ComicRequest on every onStart and on the
 * adapter's reload callback, and its callback replaces the adapter contents. The edit menu item
 * toggles the adapter's edit mode and animates a bottom bar with delete and select-all buttons.
 * Delete asks for confirmation through a dialog built by tag and then resets edit mode. Tapping an
 * entry opens a downloaded copy directly when its download record reports status 2; otherwise it
 * opens the detail page at the stored episode.
 */
package com.sysato.comic.temp;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.comic.R;
import com.sysato.comic.activity.BaseActivity;
import com.sysato.comic.adapter.ComicListAdapter;
import com.sysato.comic.adapter.EditableListAdapter;
import com.sysato.comic.download.manager.DownloadManager;
import com.sysato.comic.layouts.dialog.ConfirmDialog;
import com.sysato.comic.logics.AppSettings;
import com.sysato.comic.logics.TaskManager;
import com.sysato.comic.models.ChapterDownloadState;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.ComicDownloadState;

import java.util.ArrayList;

public class HistoryActivity extends BaseActivity {

    private RecyclerView recyclerView;
    /**
     * Assigned in onCreate; the helper methods check for null only to cope with calls made before
     * that.
     */
    private EditableListAdapter adapter;

    /**
     * Bar with the delete and select-all actions. Its VISIBLE or GONE state decides whether
     * showEditView or hideEditView animate anything.
     */
    private LinearLayout editView;
    private Animation showAnimation;
    private Animation hideAnimation;
    private Menu menu;
    /**
     * Makes each visibility test and the animation start that follows it happen as one step.
     */
    private final Object lock = new Object();

    /**
     * Runs last in onCreate; the same two animation objects are reused for every show and hide.
     */
    private void initAnimations() {
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.user_favorite_edit_view_bottom_in);
        hideAnimation = AnimationUtils.loadAnimation(this,
                R.anim.user_favorite_edit_view_up_out);
    }

    /**
     * Reports false when there is no adapter, which makes select-all pick the select-everything
     * branch.
     */
    private boolean isAllSelected() {
        return adapter != null ? adapter.isAllSelected() : false;
    }

    private int getSelectedCount() {
        return adapter != null ? adapter.getSelectedCount() : 0;
    }

    /**
     * true leads to exitEditMode and false to enterEditMode, because callers pass the current mode
     * so that it flips.
     */
    private void setEditMode(boolean edit) {
        if (adapter != null) {
            if (edit) {
                adapter.exitEditMode();
            } else {
                adapter.enterEditMode();
            }
        }
    }
    
    private void setAllSelected(boolean selected) {
        if (adapter != null) {
            adapter.setAllSelected(selected);
        }
    }

    /**
     * Read by the menu toggle to tell whether the list is currently editing; the adapter's mode
     * check at index 0 decides.
     */
    private boolean isFirstItemSelected() {
        return adapter != null ? adapter.isMode(0) : false;
    }

    /**
     * Same end state as cancelling from the menu: editing off, bar hidden, and menu title
     * restored.
     */
    private void resetEditMode() {
        setEditMode(true);
        hideEditView();
        setMenuTitle(R.string.favorite_edit);
    }

    /**
     * Does nothing until the options menu exists, and it relies on the edit item being at index 0
     * of menu_edit.
     */
    private void setMenuTitle(int res) {
        if (menu != null) {
            MenuItem item = menu.getItem(0);
            if (item != null) {
                item.setTitle(res);
            }
        }
    }

    /**
     * Animates out only a visible bar; GONE is set when the animation ends, so visibility stays
     * VISIBLE during the slide-out.
     */
    private void hideEditView() {
        synchronized (lock) {
            if (editView.getVisibility() == View.VISIBLE) {
                editView.startAnimation(hideAnimation);
                hideAnimation.setAnimationListener(hideAnimationListener);
            }
        }
    }

    /**
     * Animates in only a GONE bar; the listener sets VISIBLE at the start of the animation, so a
     * second call finds it visible and does nothing.
     */
    private void showEditView() {
        synchronized (lock) {
            if (editView.getVisibility() == View.GONE) {
                editView.startAnimation(showAnimation);
                showAnimation.setAnimationListener(showAnimationListener);
            }
        }
    }

    /**
     * The "delete_dialog_tag" string must match the showDialogByTag and dismissDialogByTag calls
     * below; any other tag falls through to the base class.
     */
    @Override
    protected View createDialogByTag(String tag) {
        View dialog = null;
        if ("delete_dialog_tag".equals(tag)) {
            ConfirmDialog d = new ConfirmDialog(this);
            d.setMessage(getResources().getString(R.string.confirm_delete));
            d.setCancelClickListener(cancelDeleteListener);
            d.setConfirmText(R.string.delete);
            d.setConfirmClickListener(confirmDeleteListener);
            dialog = d;
        } else {
            dialog = super.createDialogByTag(tag);
        }
        return dialog;
    }

    /**
     * Unlike the favorites screen there is no sync step; the first load happens in onStart after
     * creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageTitle(R.string.person_history_text);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temp_pager_view);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ComicListAdapter(getApplicationContext());
        adapter.setOnItemClickListener(itemClickListener);
        adapter.setReloadCallback(reloadCallback);
        adapter.setEmptyViewBinder(emptyTextBinder);
        recyclerView.setAdapter(adapter);
        
        editView = (LinearLayout) findViewById(R.id.favorite_edit_view);
        TextView deleteView = (TextView) findViewById(R.id.favorite_edit_delete);
        TextView selectAllView = (TextView) findViewById(R.id.favorite_edit_all_select);
        
        deleteView.setOnClickListener(deleteClickListener);
        selectAllView.setOnClickListener(selectAllListener);
        
        initAnimations();
    }
    
    /**
     * Re-runs the same 1302 request that onStart sends, and results go to the same callback.
     */
    private EditableListAdapter.ReloadCallback reloadCallback = new EditableListAdapter.ReloadCallback() {

        @Override
        public void onReload() {
            TaskManager.ComicRequest.request(HistoryActivity.this, 1302, null, dataCallback);
        }
        
    };
    
    /**
     * Depends on the adapter handing over a ListItemHolder for its empty-state row.
     */
    private EditableListAdapter.EmptyTextCallback emptyTextBinder = new EditableListAdapter.EmptyTextCallback() {

        @Override
        public void onBindEmptyView(RecyclerView.ViewHolder holder) {
            EditableListAdapter.ListItemHolder listItemHolder = (EditableListAdapter.ListItemHolder)holder;
            listItemHolder.textView.setText(R.string.book_history_empty_text);
        }
        
    };
    
    /**
     * Unchecked cast: a result that is not an ArrayList fails here with ClassCastException, and
     * wrong element types fail later inside the adapter.
     */
    private TaskManager.ComicRequest.ResultCallback dataCallback = new TaskManager.ComicRequest.ResultCallback() {

        @Override
        public void onResult(Object result) {
            adapter.setData((ArrayList<ComicDetailResult.ComicDetail>)result);
        }

        
    };

    /**
     * The stored menu lets setMenuTitle restore the edit label after a delete.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.edit) {
            // true means editing: turn it off and hide the bar. false means enter edit mode, show
            // cancel, slide the bar in and preselect every entry.
            boolean editMode = isFirstItemSelected();
            setEditMode(editMode);
            if (editMode) {
                item.setTitle(R.string.favorite_edit);
                hideEditView();
            } else {
                item.setTitle(R.string.cancel);
                showEditView();
                setAllSelected(true);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * Reloads on each start so reading done on other screens appears when the user comes back.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.ComicRequest.request(this, 1302, null, dataCallback);
    }

    /**
     * Rows carry their ComicDetail as the view tag; an untagged row does nothing. There are three
     * routes depending on the download type AppSettings reports for the entry.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag != null) {
                ComicDetailResult.ComicDetail detail = (ComicDetailResult.ComicDetail)tag;
                // Whole-comic downloads: a record with status 2 opens the local copy at the saved
                // readPage, and any other or missing record falls back to the detail page at the
                // episode.
                if (AppSettings.isComicDownloadType(detail)) {
                    ComicDownloadState state = DownloadManager.getComicDownload(detail.id, detail.episodeId);
                    if (state != null && state.status == 2) {
                        openDownloadedComic(detail.id, detail.episodeId, detail.readPage, false);
                    } else {
                        startPage(buildDetailIntentWithEpisode(detail.id, detail.type, detail.episodeId, true));
                    }
                } else if (AppSettings.isChapterDownloadType(detail)) {
                    ChapterDownloadState state = DownloadManager.getChapterDownload(detail.id, detail.episodeId);
                    if (state != null && state.status == 2) {
                        openDownloadedChapter(detail.id, detail.episodeId, false);
                    } else {
                        startPage(buildDetailIntentWithEpisode(detail.id, detail.type, detail.episodeId, true));
                    }
                } else {
                    startPage(buildDetailIntentWithEpisode(detail.id, detail.type, detail.episodeId, true));
                }
             }
        }
        
    };
    
    /**
     * Flips between all selected and none selected. For example, 3 of 3 selected clears all, and 1
     * of 3 selects all 3.
     */
    private View.OnClickListener selectAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View view){
            boolean select = !isAllSelected();
            setAllSelected(select);
        }
        
    };
    
    /**
     * The confirm dialog appears only when at least one entry is selected; zero selected shows a
     * toast instead.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int selectCount = getSelectedCount();
            if (selectCount > 0) {
                showDialogByTag("delete_dialog_tag");
            } else {
                showToast(getApplicationContext(), R.string.delete_download_null);
            }
        }
        
    };
    
    /**
     * Shows the bar at the start so the slide-in is visible; the end and repeat callbacks need no
     * work.
     */
    private Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            editView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            
        }
        
    };
    
    /**
     * Hides the bar only after the slide-out has finished, leaving it VISIBLE during the
     * animation.
     */
    private Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            editView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            
        }
        
    };
    
    private View.OnClickListener cancelDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            dismissDialogByTag("delete_dialog_tag");
        }
        
    };
    
    /**
     * Closes the dialog, deletes the selected history entries and returns to normal mode with the
     * bar hidden and the title restored.
     */
    private View.OnClickListener confirmDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            dismissDialogByTag("delete_dialog_tag");

            // The loading dialog opens and closes within this one click, around the delete and
            // reset steps.
            showLoadingDialog(1000);
            adapter.deleteSelectedHistory(2);
            resetEditMode();

            dismissLoadingDialog();
        }
        
    };

}
