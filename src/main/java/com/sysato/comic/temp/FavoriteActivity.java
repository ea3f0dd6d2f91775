/*
 * Shows the user's favorite comics in a vertical list and lets them be selected and deleted in
 * bulk. The list is filled by request code 1003 to TaskManager.ComicRequest, whose callback
 * replaces the adapter's data. That request is sent on every onStart, on the adapter's reload
 * callback, and whenever FavoriteSync reports a result after the sync that onCreate starts for
 * logged-in users. The menu's edit item toggles the adapter's edit mode and slides a bottom bar
 * with delete and select-all actions in or out. Deleting goes through a confirm dialog built on
 * demand by tag, and edit mode is reset afterwards.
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
import com.sysato.comic.layouts.dialog.ConfirmDialog;
import com.sysato.comic.logics.FavoriteLogic;
import com.sysato.comic.logics.FavoriteSync;
import com.sysato.comic.logics.TaskManager;
import com.sysato.comic.models.AccountManager;
import com.sysato.comic.models.ComicDetailResult;

import java.util.ArrayList;

/**
 * 用户收藏
 */
public class FavoriteActivity extends BaseActivity implements FavoriteSync.FavoriteSyncListener {

    private RecyclerView recyclerView;
    /**
     * Set once in onCreate; the null checks in the helpers below only cover calls made before that
     * point.
     */
    private EditableListAdapter adapter;

    /**
     * Bottom bar holding the delete and select-all buttons, visible only while the list is in edit
     * mode; its visibility is what showEditView and hideEditView test.
     */
    protected LinearLayout editView;
    protected Animation showAnimation;
    protected Animation hideAnimation;
    private Menu menu;
    /**
     * Guards the visibility check and animation start in showEditView and hideEditView so each
     * check and its start happen as one step.
     */
    protected final Object lock = new Object();

    /**
     * Called at the end of onCreate; each animation object is loaded once and reused for every
     * show or hide of the edit bar.
     */
    private void initAnimations() {
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.user_favorite_edit_view_bottom_in);
        hideAnimation = AnimationUtils.loadAnimation(this,
                R.anim.user_favorite_edit_view_up_out);
    }

    /**
     * Without an adapter this reports false, so select-all would then try to select everything.
     */
    private boolean isAllSelected() {
        return adapter != null ? adapter.isAllSelected() : false;
    }

    private int getSelectedCount() {
        return adapter != null ? adapter.getSelectedCount() : 0;
    }

    /**
     * Passing true calls exitEditMode and false calls enterEditMode, because callers pass the
     * current mode and expect it to flip; resetEditMode passes true to end editing.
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
     * The adapter's mode check at index 0 is what the menu toggle reads to decide which way to
     * switch.
     */
    private boolean isFirstItemSelected() {
        return adapter != null ? adapter.isMode(0) : false;
    }

    /**
     * Brings the screen to the same state as pressing the menu item while editing: edit mode off,
     * bar hidden, title back to the edit label.
     */
    private void resetEditMode() {
        setEditMode(true);
        hideEditView();
        setMenuTitle(R.string.favorite_edit);
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu, and it assumes the edit item is
     * the first item of menu_edit.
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
     * Only a visible bar is animated out; the bar becomes GONE only when the hide animation ends,
     * so a second call during that animation starts it again.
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
     * Only a GONE bar is animated in; the show listener makes it VISIBLE as soon as the animation
     * starts, so a repeated call during the animation finds it visible and does nothing.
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
     * The begin, state and count values are ignored; any sync result simply reloads the whole
     * favorites list with the same request as onStart.
     */
    @Override
    public void onSyncResult(int begin, int state, int count) {
        TaskManager.ComicRequest.request(this, 1003, null, dataCallback);
    }

    /**
     * The "delete_dialog_tag" string is also used in showDialogByTag and in both
     * dismissDialogByTag calls below, so a change to it must be made in all of those places. Other
     * tags go to the base class.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageTitle(R.string.person_favorite_text);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temp_pager_view);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ComicListAdapter(getApplicationContext());
        adapter.setOnItemClickListener(itemClickListener);
        adapter.setEmptyViewBinder(emptyTextBinder);
        adapter.setReloadCallback(reloadCallback);
        recyclerView.setAdapter(adapter);
        
        editView = (LinearLayout) findViewById(R.id.favorite_edit_view);
        TextView deleteView = (TextView) findViewById(R.id.favorite_edit_delete);
        TextView selectAllView = (TextView) findViewById(R.id.favorite_edit_all_select);
        
        deleteView.setOnClickListener(deleteClickListener);
        selectAllView.setOnClickListener(selectAllListener);
        
        // A logged-in user gets a cloud sync on each creation, and a toast only while FavoriteSync
        // has not yet synced. This activity is the listener, so onSyncResult later refreshes the
        // list.
        if (AccountManager.isLoggedIn()) {
            if (!FavoriteSync.isSynced()) {
                showToast(FavoriteActivity.this, R.string.sycn_cloud_favorite);
            }
            FavoriteSync.sync(this);
        }
        
        initAnimations();
    }
    
    /**
     * Lets the adapter ask for a fresh copy of the list, using the same request code and callback
     * as onStart.
     */
    private EditableListAdapter.ReloadCallback reloadCallback = new EditableListAdapter.ReloadCallback() {

        @Override
        public void onReload() {
            TaskManager.ComicRequest.request(FavoriteActivity.this, 1003, null, dataCallback);
        }
        
    };
    
    /**
     * The cast requires the adapter to hand its empty-state row over as a ListItemHolder.
     */
    private EditableListAdapter.EmptyTextCallback emptyTextBinder = new EditableListAdapter.EmptyTextCallback() {

        @Override
        public void onBindEmptyView(RecyclerView.ViewHolder holder) {
            EditableListAdapter.ListItemHolder listItemHolder = (EditableListAdapter.ListItemHolder)holder;
            listItemHolder.textView.setText(R.string.book_favorite_empty_text);
        }
        
    };

    /**
     * The result is cast without checks. A non-ArrayList result throws ClassCastException here,
     * and wrong element types surface only when the adapter reads them.
     */
    private TaskManager.ComicRequest.ResultCallback dataCallback = new TaskManager.ComicRequest.ResultCallback() {

        @Override
        public void onResult(Object result) {
            adapter.setData((ArrayList<ComicDetailResult.ComicDetail>)result);
        }

        
    };
    
    /**
     * Keeps the menu so setMenuTitle can rename the edit item later, for example after a delete.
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
            // When this reports true, edit mode is left and the bar hidden. Otherwise edit mode is
            // entered, the title becomes cancel, the bar slides in and every entry starts out
            // selected.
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
     * Runs on each return to the screen, so changes made elsewhere show up without a manual
     * reload.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.ComicRequest.request(this, 1003, null, dataCallback);
    }

    /**
     * The row's tag must be a ComicDetail; untagged rows are ignored. The comic is marked as read
     * before its detail page opens.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag != null) {
                ComicDetailResult.ComicDetail detail = (ComicDetailResult.ComicDetail)tag;
                FavoriteLogic.markAsRead(getApplicationContext(), detail);
                startPage(buildDetailIntent(detail.id, detail.type, true));
            }
        }
        
    };
    
    /**
     * Toggles all entries: if every entry is selected, all are cleared, otherwise all are
     * selected. For example, with 2 of 5 selected the click selects all 5.
     */
    private View.OnClickListener selectAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View view){
            boolean select = !isAllSelected(); 
            setAllSelected(select);
        }
        
    };
    
    /**
     * With nothing selected the user gets a toast instead of the confirm dialog, so the dialog is
     * shown only when there is something to delete.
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
     * Making the bar visible at animation start lets the slide-in be seen; the other callbacks are
     * left empty.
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
     * The bar stays VISIBLE while it slides out and becomes GONE only at the end, which is the
     * state showEditView checks.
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
     * Dismisses the dialog first, then deletes the selected favorites and resets edit mode so the
     * bar and menu title match the non-editing list.
     */
    private View.OnClickListener confirmDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            dismissDialogByTag("delete_dialog_tag");
            
            // The loading dialog is shown and dismissed within this same click handler, around the
            // delete and the reset.
            showLoadingDialog(1000);
            adapter.deleteSelectedFavorites(2);
            resetEditMode();
            
            dismissLoadingDialog();
        }

    };
}
