/*
 * A RecyclerView adapter base that lays out an optional header row, then the items, then at most
 * one status row at the end: loading, error, or "empty list". Subclasses create and bind the
 * header and item holders; this class derives the item count and view types from three flags and
 * creates the holders for the status rows. setItems, setLoading and setError change those flags
 * and refresh the whole list with notifyDataSetChanged. Optional item decorations arrange the
 * cells into two or three columns, with spacing taken from a dimension resource.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.kankan.item.ItemListError;
import com.sysato.kankan.item.ItemListLoading;
import com.sysato.kankan.item.TextListItem;

import java.util.List;

public abstract class ListAdapter<T> extends RecyclerView.Adapter<ListAdapter.ItemHolder> {
    protected Context context;
    protected List<T> items;
    private boolean hasHeader = false;  //是否有表头
    private boolean showLoading = true;
    private boolean showError = false;

    /**
     * Pads each cell by its column (position mod 3): the outer columns get 1.5×spacing on their
     * outer edge, and the middle column gets 0.75×spacing on both sides. With spacing 16 px this
     * gives left 24 for the first column, 12 and 12 for the middle, and right 24 for the last.
     * Every padded cell also gets a bottom gap of spacing.
     */
    private RecyclerView.ItemDecoration threeColumnDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int position = parent.getChildAdapterPosition(view);
            final int count = getItemCount();

            // The error row is always last, and it is left without offsets.
            if (showError && position == count - 1) {
                return;
            }

            // With no items, only status rows are shown, and none of them are padded.
            if (items == null || items.size() == 0) {
                return;
            }

            // The column comes from the adapter position, which also counts a header row and the
            // trailing loading row.
            switch (position % 3) {
                case 0:
                    outRect.left = spacing * 3 / 2;
                    outRect.right = 0;
                    break;
                case 1:
                    outRect.left = spacing * 3 / 4;
                    outRect.right = spacing * 3 / 4;
                    break;
                case 2:
                    outRect.right = spacing * 3 / 2;
                    outRect.left = 0;
                    break;
            }
            outRect.bottom = spacing;
        }
    };

    /**
     * With spacing 16 px, even positions get left 24 and right 6 and odd positions get left 6 and
     * right 24; integer division turns 16*3/8 into 6.
     */
    private RecyclerView.ItemDecoration twoColumnDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int position = parent.getChildAdapterPosition(view);
            final int count = getItemCount();

            if (showError && position == count - 1) {
                return;
            }

            if ((items == null || items.size() == 0)) {
                return;
            }

            switch (position % 2) {
                case 0:
                    outRect.left = spacing * 3 / 2;
                    outRect.right = spacing * 3 / 8;
                    break;
                case 1:
                    outRect.left = spacing * 3 / 8;
                    outRect.right = spacing * 3 / 2;
                    break;
            }
            outRect.bottom = spacing;
        }
    };

    /**
     * Read lazily at layout time by both decorations, so being set in the constructor is early
     * enough.
     */
    private int spacing;

    public ListAdapter(Context context) {
        this.context = context;
        this.spacing = context.getResources().getDimensionPixelSize(R.dimen.padding_large);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {

        // Only the empty row (2) and normal items (4) get type-specific binding here.
        switch (holder.getItemViewType()) {
            case 2:
                ((TextListItem) holder.itemView).textView.setText(R.string.community_list_empty);
                break;

            case 4:
                // Skips the header row: with a header, position 1 maps to items[0].
                final int index = position - (hasHeader ? 1 : 0);
                T item = items.get(index);
                bindItem(holder, item);
                break;
        }

        // Runs for every row, status rows included, after any type-specific binding.
        bindCommon(holder);
    }


    public abstract void bindItem(ItemHolder holder, T item);



    public abstract void bindCommon(ItemHolder holder);

    @Override
    public int getItemCount() {
        // Worked counts without a header: 10 items with loading gives 11; no items and neither
        // flag gives 1 (the empty row); no items with loading gives 1 (just the loading row).
        int count = hasHeader ? 1 : 0;


        if (items == null || items.size() == 0) {
            if (!showError && !showLoading) {
                count += 1;
            }
        } else {
            count += items.size();
        }


        count = count + (showLoading ? 1 : 0) + (showError ? 1 : 0);
        return count;
    }

    // 视图类型: 0 表头, 1 加载中, 2 空列表, 3 出错, 4 列表项
    @Override
    public int getItemViewType(int position) {
        // The last row decides the status. Error takes precedence over loading; if neither flag is
        // set, it is the empty row when there are no items, or otherwise just the final item.
        if (position == getItemCount() - 1) {
            if (showError) {
                return 3;
            }
            if (showLoading) {
                return 1;
            }

            if (items == null || items.isEmpty()) {
                return 2;
            } else {
                return 4;
            }
        }

        // Checked after the last-row test, so with a header and an empty list, position 0 is the
        // header and position 1 is the empty row.
        if (position == 0 && hasHeader) {
            return 0;
        }

        return 4;
    }

    public abstract ItemHolder createItemHolder(int viewType);

    @Override
    public  ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemHolder holder = null;
        // Header and item holders come from the subclass; the status holders are built here. Any
        // other type leaves the holder null.
        switch (viewType) {
            case 0:
                holder = createItemHolder(viewType);
                break;
            case 4:
                holder = createItemHolder(viewType);
                break;
            case 1:
                holder = new ItemHolder(new ItemListLoading(context));
                break;

            case 2:
                holder = new ItemHolder(new TextListItem(context));
                break;

            case 3:
                holder = new ItemHolder(new ItemListError(context));
                break;
        }

        return holder;
    }

    /**
     * The parameter shadows the field, and decorations are added only when it is true. Column
     * counts other than 2 or 3 add nothing.
     */
    public void addDecoration(int columnCount, RecyclerView recyclerView, boolean hasHeader) {
        if (hasHeader) {
            switch (columnCount) {
                case 3:
                    recyclerView.addItemDecoration(threeColumnDecoration);
                    break;

                case 2:
                    recyclerView.addItemDecoration(twoColumnDecoration);
                    break;
            }
        }
    }

    /**
     * Always clears loading, so setError(false) leaves no status row; an empty list then shows the
     * empty row.
     */
    public void setError(boolean value) {
        showError = value;
        showLoading = false;
        notifyDataSetChanged();
    }

    public void setLoading() {
        showError = false;
        showLoading = true;
        notifyDataSetChanged();
    }



    public void resetLoading() {
        showError = false;
        showLoading = true;
        notifyDataSetChanged();
    }

    /**
     * hasMore decides whether a trailing loading row follows the items. The list reference itself
     * is kept, so later changes to it appear at the next refresh.
     */
    public void setItems(List<T> items, boolean hasMore) {
        showError = false;
        showLoading = hasMore;
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView) {
            super(itemView);
        }

        /**
         * Casts itemView to the requested class and throws ClassCastException if the view is of
         * another type.
         */
        public <T extends View> T getView (Class<T> viewType) {
            return viewType.cast(itemView);
        }
    }
}
