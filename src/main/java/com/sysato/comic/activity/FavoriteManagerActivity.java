/*
 * Shows the user's saved favorites as a three-column grid where items can be checked one by one or
 * all at once, then deleted after a confirmation dialog. onCreate binds the views, builds the
 * adapter and grid, then loads favorites through a callback that hands the list to the adapter on
 * the UI thread. Selection lives in the inner adapter as a map from comicId to a checked flag. The
 * activity reads that map back split by each item's type field (1 to 4) and sends each group to a
 * different FavoriteManager call. The adapter pushes the delete button's enabled state through
 * setDeleteEnabled whenever selection changes, and the screen closes once no item is left.
 */
package com.sysato.comic.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.layouts.category.CartoonGridItemView;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.CartoonGridViewHolder;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.FavoriteSyncManager;
import com.sysato.comic.models.ComicDetailResult.ComicDetail;
import com.sysato.comic.page.lifecycle.PageObserver;

import app.adapter.StateListAdapter;
import app.selection.ComicListCallback;
import app.selection.LocalSyncManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FavoriteManagerActivity extends DarkTitleBarActivity {

    /**
     * Tag shared by showDialog, createDialogViewByTag and dismissDialog so all three address the
     * same confirmation dialog.
     */
    private static final String DELETE_DIALOG_TAG = "delete_dialog_tag";

    private RecyclerView recyclerView;
    private TextView selectAllButton;
    private TextView deleteButton;
    private FavoriteAdapter adapter;

    /**
     * Deletes the selected favorites group by group, removing each group from the adapter right
     * after its FavoriteManager call. Type 1 goes to deleteComicFavorites, 3 to
     * deleteBookFavorites, 2 to deleteVideoFavorites, and 4 is only marked deleted locally. For
     * example, a selection holding items of types 1 and 4 makes two FavoriteManager calls and two
     * removeItems passes, while the empty groups are skipped.
     */
    private void deleteSelected(FavoriteAdapter adapter){
        ArrayList<Integer> list = adapter.getSelectedType1Ids();
        if(list != null && list.size() > 0){
            FavoriteManager.deleteComicFavorites(list);
            adapter.removeItems(list);
        }

        list = adapter.getSelectedType3Ids();
        if(list != null && list.size() > 0){
            FavoriteManager.deleteBookFavorites(list);
            adapter.removeItems(list);
        }

        list = adapter.getSelectedType2Ids();
        if(list != null && list.size() > 0){
            FavoriteManager.deleteVideoFavorites(list);
            adapter.removeItems(list);
        }

        list = adapter.getSelectedType4Ids();
        if(list != null && list.size() > 0){
            FavoriteManager.markLocalFavoritesDeleted(list);
            adapter.removeItems(list);
        }

        // Runs once after all groups, whether or not any group had items.
        FavoriteSyncManager.markSyncPending();

        //empty
        if(!adapter.hasItems()){
           finish();
        }
    }

    private void loadData(){
        // The code does not rely on which thread runs the callback; runOnUiThread makes the
        // adapter swap happen on the main thread.
        LocalSyncManager.LocalSyncLoader.loadFavorites(new ComicListCallback() {
            @Override
            public void onResult(@NotNull ArrayList<ComicDetail> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(list);
                    }
                });
            }
        });
    }

    /**
     * The adapter is created first because the span lookup below and the click handlers set in
     * bindViews read the adapter field.
     */
    private void setupRecycler(){
        adapter = new FavoriteAdapter(this);
        recyclerView.setAdapter(adapter);
        GridLayoutManager glManager = new GridLayoutManager(this, 3);
        glManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int index) {
                // View type 0 is a favorite cell and takes one of the three columns; any other
                // type from StateListAdapter spans the full row of 3.
                if(adapter.getItemViewType(index) == 0){
                    return 1;
                }else{
                    return 3;
                }

            }
        });
        recyclerView.addItemDecoration(new GridSpacingDecoration());
        recyclerView.setLayoutManager(glManager);
        // Padding on the list itself gives the outer margins, because the decoration gives the
        // first and last column no outer inset.
        int padding = (int)this.getResources().getDimension(R.dimen.padding_20_size);
        recyclerView.setPadding(padding, 0, padding, 0);
    }

    private void bindViews(){
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        selectAllButton = (TextView) findViewById(R.id.select_all);
        deleteButton = (TextView) findViewById(R.id.delete);

        // The button's own selected flag records whether select-all is on; each tap flips it and
        // switches between selectAll and clearSelection, along with the label and color.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.isSelected()){
                    v.setSelected(false);
                    adapter.clearSelection();
                    selectAllButton.setText(R.string.all_select);
                    selectAllButton.setTextColor(getResources().getColor(R.color.all_select_color));
                }else{
                    v.setSelected(true);
                    adapter.selectAll();
                    selectAllButton.setText(R.string.cancel_all_select);
                    selectAllButton.setTextColor(getResources().getColor(R.color.cancel_all_select_color));
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialog only when at least one checked item has type 1 to 4. The
                // getters never return null, so size() can be called on them directly.
                if(adapter.getSelectedType1Ids().size() > 0 || adapter.getSelectedType3Ids().size() > 0
                        || adapter.getSelectedType2Ids().size() > 0 || adapter.getSelectedType4Ids().size() > 0){
                    showDialog(DELETE_DIALOG_TAG);
                }
            }
        });
    }

    /**
     * Disabling also turns off clickability and applies a separate text color, so the button's
     * look follows the adapter's selection state.
     */
    public void setDeleteEnabled(boolean enable){
        deleteButton.setEnabled(enable);
        deleteButton.setClickable(enable);
        if(enable){
            deleteButton.setTextColor(getResources().getColor(R.color.can_delete_color));
        }else{
            deleteButton.setTextColor(getResources().getColor(R.color.can_not_delete_color));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.person_favorite_text);
        setContentView(R.layout.activity_favorite_manager);
        // bindViews must come before setupRecycler, which uses recyclerView. setupRecycler must
        // come before loadData, whose callback writes into adapter.
        bindViews();
        setupRecycler();
        loadData();

        PageObserver observer = new PageObserver(this, "15");
        getLifecycle().addObserver(observer);
    }

    @Override
    protected View createDialogViewByTag(String tag) {
        // Builds the confirmation view for the delete tag; any other tag falls through to the
        // parent class.
        if(DELETE_DIALOG_TAG.equals(tag)){
            ConfirmMessageView deleteView
                    = new ConfirmMessageView(this);
            deleteView.setMessage(R.string.confirm_delete);
            deleteView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes first, then disables the delete button, since the checked items are
                    // gone, then closes the dialog.
                    deleteSelected(adapter);
                    setDeleteEnabled(false);
                    dismissDialog(DELETE_DIALOG_TAG);
                }
            });
            deleteView.setCancelViewVisible(true);
            deleteView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(DELETE_DIALOG_TAG);
                }
            });
            return deleteView;
        }
        return super.createDialogViewByTag(tag);
    }

    /**
     * Grid adapter holding the favorite list and a SparseBooleanArray of checked comicIds; content
     * rows use view type 0 and other types go to StateListAdapter.
     */
    private class FavoriteAdapter extends StateListAdapter{
        private List<ComicDetail> items;
        private SparseBooleanArray selectedIds;

        public FavoriteAdapter(Context context){
            super(context);
            this.selectedIds = new SparseBooleanArray();
        }

        @Override
        protected int getContentCount() {
            // A null list, before loadData delivers one, counts as zero content rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder,final int position) {
            int itemType = this.getItemViewType(position);
            // Only type-0 rows index into items by position; the base adapter binds every other
            // type.
            if(itemType == 0){
                final ComicDetail detail = items.get(position);
                final CartoonGridViewHolder viewHolder = (CartoonGridViewHolder) holder;
                CartoonGridItemView itemView = viewHolder.contentView;
                itemView.setCover(detail.imgUrl);
                itemView.setTitle(detail.title);
                itemView.setChapterStatus(detail.type,detail.status,detail.episodesCount);
                // On this screen the update badge is always hidden and the checkbox always shown.
                // The checkbox state comes from selectedIds, and an id that was never tapped reads
                // as false.
                viewHolder.updateIcon.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setChecked(selectedIds.get(detail.comicId, false));
                // The detail is stored as the view's tag so the shared click listener can find the
                // tapped item without keeping its position.
                viewHolder.itemView.setTag(detail);
                viewHolder.itemView.setOnClickListener(itemClickListener);
            }else{
                super.onBindViewHolder(holder, position);
            }

        }

        @Override
        @NonNull
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType == 0){
                View view = LayoutInflater.from(this.context)
                        .inflate(R.layout.favorite_item_layout, parent, false);
                return new CartoonGridViewHolder(view);
            }else{
                return super.onCreateViewHolder(parent, viewType);
            }
        }


        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object data = v.getTag();
                if(data != null && data instanceof ComicDetail){
                    ComicDetail detail = (ComicDetail)data;
                    // Flips the stored flag: an id never tapped reads false and is stored as true,
                    // and a second tap stores false. The whole list is then redrawn and the delete
                    // button follows hasSelection.
                    selectedIds.append(detail.comicId, !selectedIds.get(detail.comicId, false));
                    notifyDataSetChanged();
                    setDeleteEnabled(adapter.hasSelection());
                }
            }
        };

        /**
         * Scans the current items rather than the map, so ids set to false or belonging to removed
         * items do not count as a selection.
         */
        private boolean hasSelection(){
            if(items != null && items.size() > 0){
                for(ComicDetail detail : items){
                    if(selectedIds.get(detail.comicId, false)){
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Clearing also disables the delete button directly, without scanning the items.
         */
        public void clearSelection(){
            selectedIds.clear();
            notifyDataSetChanged();
            setDeleteEnabled(false);
        }

        /**
         * For each id, scans items in order and removes the first match, then breaks so the loop
         * never reads past the shortened list. With n items and m ids this takes about n times m
         * comparisons. Ids with no matching item are ignored, and one notifyDataSetChanged follows
         * all removals.
         */
        public void removeItems(ArrayList<Integer> list){
            if(list != null && list.size() > 0){
                for(Integer id : list){
                    //remove item
                    int size = items.size();
                    for(int i=0;i<size;i++){
                        ComicDetail detail = items.get(i);
                        // id is unboxed here, so the comparison is by value.
                        if(id == detail.comicId){
                            items.remove(i);
                            break;
                        }
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Returns a new list, empty rather than null when nothing matches. It holds the comicIds
         * of items still present that have type 4 and a true flag, in list order; the three
         * getters below apply the same rule to types 3, 1 and 2.
         */
        public ArrayList<Integer> getSelectedType4Ids(){
            ArrayList<Integer> list = new ArrayList<>();
            if(items != null && items.size() > 0){
                for(ComicDetail detail : items){
                    if(detail.type == 4 && selectedIds.get(detail.comicId, false)){
                        list.add(detail.comicId);
                    }
                }
            }
            return list;
        }

        public ArrayList<Integer> getSelectedType3Ids(){
            ArrayList<Integer> list = new ArrayList<>();
            if(items != null && items.size() > 0){
                for(ComicDetail detail : items){
                    if(detail.type == 3 && selectedIds.get(detail.comicId, false)){
                        list.add(detail.comicId);
                    }
                }
            }
            return list;
        }

        public ArrayList<Integer> getSelectedType1Ids(){
            ArrayList<Integer> list = new ArrayList<>();
            if(items != null && items.size() > 0){
                for(ComicDetail detail : items){
                    if(detail.type == 1 && selectedIds.get(detail.comicId, false)){
                        list.add(detail.comicId);
                    }
                }
            }
            return list;
        }

        public ArrayList<Integer> getSelectedType2Ids(){
            ArrayList<Integer> list = new ArrayList<>();
            if(items != null && items.size() > 0){
                for(ComicDetail detail : items){
                    if(detail.type == 2 && selectedIds.get(detail.comicId, false)){
                        list.add(detail.comicId);
                    }
                }
            }
            return list;
        }

        public boolean hasItems(){
            return (items != null && items.size() > 0);
        }

        /**
         * Marks every current item true and enables delete. With no items it does nothing and
         * leaves the delete button as it was.
         */
        public void selectAll(){
            if(items != null && items.size() > 0){
                for(ComicDetail detail : items){
                    selectedIds.append(detail.comicId, true);
                }
                notifyDataSetChanged();
                setDeleteEnabled(true);
            }
        }

        /**
         * Keeps the caller's list object itself, so removeItems later changes that same list.
         */
        public void setItems(List<ComicDetail> list){
            this.items = list;
            setState(0);
        }
    }

    /**
     * Spaces the three columns so each cell gives up the same total width. For padding 30, the
     * left/right insets are 0/20, 10/10 and 20/0, which is 20 per column, and every cell gets a
     * bottom gap of 60.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration{
        private int padding;

        public GridSpacingDecoration(){
            padding = (int)FavoriteManagerActivity.this.getResources().getDimension(R.dimen.padding_10_size);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The column is the layout position modulo 3; for example, position 7 gives 1, the
            // middle column.
            int position = parent.getChildLayoutPosition(view) % 3;
            if(position == 0){
                outRect.left = 0;
                outRect.right = padding * 2 / 3;
            }else if(position == 1){
                outRect.left = padding / 3;
                outRect.right = padding / 3;
            }else{
                outRect.left = padding * 2 / 3;
                outRect.right = 0;
            }
            outRect.top = 0;
            outRect.bottom = padding * 2;
        }
    }
}
