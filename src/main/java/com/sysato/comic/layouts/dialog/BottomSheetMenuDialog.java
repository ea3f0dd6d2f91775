/*
 * Shows a bottom sheet with a four-column grid of menu groups, where each group is an array of
 * [ID, image, title] triples. A group may have a title above it, and dividers separate the groups.
 * setItemsWithHeaders flattens the groups into items: a length-3 entry is a clickable item, a
 * length-1 entry is a header and an empty entry is a divider. rowStarts records the index where
 * each entry's group begins. The adapter, the span lookup and the item decoration all classify
 * positions through these two arrays, so headers and dividers take a full row while each item
 * takes one column. Tapping an item dismisses the dialog and reports the item's ID to the
 * registered listener.
 */
package com.sysato.comic.layouts.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Arrays;

/**
 * 底部列表菜单
 */
public class BottomSheetMenuDialog extends BottomSheetDialog {

    /**
     * 列表条目点击监听器
     */
    public interface OnMenuItemClickListener {
        /**
         * @param menuItemId 列表条目的唯一标识
         */
        void onItemClick(int menuItemId);
    }

    private OnMenuItemClickListener listener;
    private RecyclerView recyclerView;
    /**
     * Holds the flattened menu entries; it stays null until items are set, and until then the
     * adapter reports no rows.
     */
    private int[][] items;
    private int[] rowStarts; //每个位置所在分组的起始下标

    /**
     * An item fills both image and title. A header fills only title, and only when its inflated
     * root is a TextView. Dividers and blank views leave both null.
     */
    private class MenuViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        private MenuViewHolder(View itemView) {
            super(itemView);
            if (itemView instanceof MenuItemView) {
                MenuItemView menuItemView = (MenuItemView) itemView;
                image = menuItemView.image;
                title = menuItemView.title;
            } else if (itemView instanceof TextView) {
                title = (TextView) itemView;
            }
        }
    }

    /**
     * Rejects a null argument, any null group and any item that is not exactly three values. Zero
     * groups, or an empty group, still pass.
     */
    private static boolean isValidMenu(int[][]... menu) { //menuItem [ID, image, title]
        if (menu == null) {
            return false;
        }
        for (int[][] subMenu : menu) {
            if (subMenu == null) {
                return false;
            }
            for (int[] menuItem : subMenu) {
                if (menuItem == null || menuItem.length != 3) {
                    return false;
                }
            }
        }
        return true;
    }

    private int[] getItem(int position) {
        return items[position];
    }

    /**
     * Gives an item's column within its group, counted from the first item after the header if
     * there is one. Headers and dividers span the full width, so each starts a fresh grid row.
     * With a header at 5, the item at position 10 gives 10 - 6 = 4, and 4 % 4 is column 0.
     */
    private int getColumn(int position) {
        return (position - (isHeader(rowStarts[position]) ? rowStarts[position] + 1 : rowStarts[position])) % 4;
    }

    private int getMenuItemCount() {
        return items == null ? 0 : items.length;
    }

    private boolean isHeader(int position) {
        return items[position] != null && items[position].length == 1;
    }

    private boolean isDivider(int position) {
        return items[position] != null && items[position].length == 0;
    }

    private boolean isItem(int position) {
        return items[position] != null && items[position].length >= 3;
    }

    /**
     * True only for the first four items of a group without a header; items under a header never
     * count as a first row, so they get no extra top offset.
     */
    private boolean isInFirstRow(int position) {
        return !isHeader(rowStarts[position]) && position - rowStarts[position] < 4;
    }

    public BottomSheetMenuDialog(@NonNull Context context) {
        super(context);
        recyclerView = new RecyclerView(context);
        // The decoration takes the image size and both paddings, which it needs to align items
        // across the four columns.
        recyclerView.addItemDecoration(new MenuItemDecoration(
                context.getResources().getDimensionPixelSize(R.dimen.menu_item_image_size),
                context.getResources().getDimensionPixelSize(R.dimen.menu_item_padding),
                context.getResources().getDimensionPixelSize(R.dimen.menu_item_small_padding)));
        recyclerView.setAdapter(new MenuAdapter());
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        // Headers and dividers span all four columns so each sits on its own row; items take one
        // column each.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeader(position) || isDivider(position) ? 4 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        setContentView(recyclerView);
    }

    public View getRecyclerView() {
        return recyclerView;
    }

    /**
     * 添加menu，指定一个标题
     * @param headerRes 标题
     * @param menu menu
     */
    public void addItemsWithHeader(int headerRes, int[][]... menu) {
        // Only the first group receives this header; later groups get only dividers.
        setItemsWithHeaders(new int[] {headerRes}, menu);
    }

    /**
     * 给菜单添加标题
     * @param headerRes 标题id
     * @param menu menu
     */
    public void setItemsWithHeaders(int[] headerRes, int[][]... menu) {
        if (!isValidMenu(menu)) {
            throw new IllegalArgumentException("menu item must be length 3 int array [ID, image, title] !");
        }
        // The first pass counts entries. Each group adds its items, plus one for a header, plus
        // one for a trailing divider except after the last group. Groups of 3 and 5 with two
        // headers give (3+2) + (5+1) = 11; without headers they give (3+1) + 5 = 9.
        int count = 0;
        for (int i = 0, length = menu.length; i < length; i++) {
            int[][] subMenu = menu[i];
            // A header resource of zero or less, or no entry for this group, means the group has
            // no header.
            if (headerRes != null && i < headerRes.length && headerRes[i] > 0) {
                count += subMenu.length + (i == length - 1 ? 1 : 2);
            } else {
                count += i == length - 1 ? subMenu.length : subMenu.length + 1;
            }
        }

        items = new int[count][];
        rowStarts = new int[count];
        // last is the next free slot and rowStart is where the current group begins, so a header,
        // its items and the divider after them all share one rowStart.
        for (int i = 0, last = 0, rowStart = last; i < menu.length; i++) {
            if (headerRes != null && i < headerRes.length && headerRes[i] > 0) { //header
                items[last] = new int[] {headerRes[i]};
                rowStarts[last++] = rowStart;
            }
            int[][] subMenu = menu[i];
            // System.arraycopy copies references, so the inner item arrays are the caller's own
            // arrays.
            System.arraycopy(subMenu, 0, items, last, subMenu.length);
            Arrays.fill(rowStarts, last, last + subMenu.length, rowStart);
            last += subMenu.length;
            // Dividers go only between groups, never after the last one.
            if (i < menu.length - 1) { //divider
                items[last] = new int[0];
                items[last] = new int[] {};
                rowStarts[last++] = rowStart;
            }
            // The next group starts right after the divider, so its header, if any, sits at its
            // own rowStart.
            rowStart = last;
        }
    }

    /**
     * 给菜单添加item
     * @param menu 菜单项
     */
    public void setItems(int[][]... menu) throws IllegalArgumentException {
        // Adds no headers, but groups are still separated by dividers; malformed input throws from
        // setItemsWithHeaders.
        setItemsWithHeaders(null, menu);
    }

    public void setOnItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }
    /**
     * Dismisses first, then reports the clicked view's ID, which onBindViewHolder set to the
     * item's ID.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            if (listener != null) {
                listener.onItemClick(v.getId());
            }
        }
    };

    /**
     * A vertical cell with the image over the title and a selectable touch-feedback background;
     * the borderless variant is used from Lollipop on.
     */
    private static class MenuItemView extends LinearLayout {
        ImageView image;
        TextView title;
        public MenuItemView(Context context) {
            super(context);
            int[] attrs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                attrs = new int[] {android.R.attr.selectableItemBackgroundBorderless};
            } else {
                attrs = new int[] {android.R.attr.selectableItemBackground};
            }
            TypedArray a = context.obtainStyledAttributes(attrs);
            Drawable drawable = a.getDrawable(0);
            // The drawable is read out before the TypedArray is recycled, since it may not be read
            // afterwards.
            a.recycle();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(drawable);
            } else {
                setBackgroundDrawable(drawable);
            }
            setOrientation(VERTICAL);
            LayoutInflater.from(context).inflate(R.layout.dialog_menu_item, this, true);
            image = (ImageView) findViewById(R.id.menu_item_image);
            title = (TextView) findViewById(R.id.menu_item_title);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // When the image is wider than the title, the title is remeasured to exactly the
            // image's width so both share one column width.
            int maxFixWidth = image.getMeasuredWidth();
            if (maxFixWidth > title.getMeasuredWidth()) {
                title.measure(MeasureSpec.makeMeasureSpec(maxFixWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {
        @SuppressLint("InflateParams")
        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 0: //item
                    view = new MenuItemView(getContext());
                    // Items wrap their content, and the decoration's offsets then fill out the
                    // rest of the grid cell.
                    view.setLayoutParams(new GridLayoutManager.LayoutParams(
                            GridLayoutManager.LayoutParams.WRAP_CONTENT,
                            GridLayoutManager.LayoutParams.WRAP_CONTENT));
                    view.setOnClickListener(clickListener);
                    break;
                case 1: //header
                    // Inflated without a parent, so layout params are set explicitly; header and
                    // divider rows match the parent width at a fixed height.
                    view = getLayoutInflater().inflate(R.layout.dialog_menu_header, null);
                    view.setLayoutParams(new GridLayoutManager.LayoutParams(
                            GridLayoutManager.LayoutParams.MATCH_PARENT,
                            getContext().getResources().getDimensionPixelSize(R.dimen.menu_header_height)));
                    break;
                case 2: //divider
                    view = getLayoutInflater().inflate(R.layout.dialog_menu_divider, null);
                    view.setLayoutParams(new GridLayoutManager.LayoutParams(
                            GridLayoutManager.LayoutParams.MATCH_PARENT,
                            getContext().getResources().getDimensionPixelSize(R.dimen.menu_divider_height)));
                    break;
                default:
                    // Entries of any other shape get an empty placeholder view.
                    view = new View(getContext());
            }
            return new MenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            int[] item = getItem(position);
            if (isItem(position)) {
                holder.itemView.setId(item[0]);
                holder.image.setImageResource(item[1]);
                holder.title.setText(item[2]);
            } else if (isHeader(position)) {
                // Relies on the header layout's root being a TextView, since only then is title
                // set.
                holder.title.setText(item[0]);
            }
        }

        @Override
        public int getItemCount() {
            return getMenuItemCount();
        }

        @Override
        public int getItemViewType(int position) { //0 item 1 header 2 divider 3 others
            if (isItem(position)) {
                return 0;
            } else if (isHeader(position)) {
                return 1;
            } else if (isDivider(position)) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    /**
     * Places items so that image centers are evenly spaced across the width between the side
     * paddings, instead of centered in equal grid cells.
     */
    private class MenuItemDecoration extends RecyclerView.ItemDecoration {
        private int imageSize;
        private int padding;
        private int smallPadding;

        @SuppressLint("RtlHardcoded")
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            if (isItem(pos)) {
                int width = parent.getMeasuredWidth();
                // The item is first measured without constraints so its natural width is known
                // before the offsets are derived.
                view.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int childWidth = view.getMeasuredWidth();
                int cellWidth = width / 4;
                // The cast holds because item positions only ever get a MenuItemView, which is a
                // LinearLayout.
                LinearLayout container = (LinearLayout) view;
                int columnIndex = getColumn(pos);
                if (columnIndex == 0) { //靠左
                    container.setGravity(Gravity.LEFT);
                    // The first column puts the image center at padding + imageSize / 2, the same
                    // point imageCenterOffset gives for column 0; the right offset takes the rest
                    // of the cell.
                    outRect.left = padding;
                    outRect.right = cellWidth - padding - childWidth;
                } else if (columnIndex == 3) { //靠右
                    container.setGravity(Gravity.RIGHT);
                    outRect.right = padding;
                    outRect.left = cellWidth - padding - childWidth;
                } else { //居中
                    container.setGravity(Gravity.CENTER);
                    // imageCenterOffset is where this image's center falls when four images are
                    // spread with equal gaps of (width - 2*padding - 4*imageSize) / 3. The offsets
                    // then move the child from its cell center to that point. With width 1080,
                    // padding 40 and image 120, the gap is 173, so column 1's image center is 293
                    // + 100 = 393 and its cell center is 270 + 135 = 405. A 150-wide child then
                    // gets margin 60, left 48 and right 72.
                    int imageCenterOffset = (imageSize + (width - 2 * padding - 4 * imageSize) / 3) * columnIndex + padding + imageSize / 2;
                    int cellCenterOffset = columnIndex * cellWidth + cellWidth / 2;
                    int margin = (cellWidth - childWidth) / 2;
                    outRect.left = margin + imageCenterOffset - cellCenterOffset;
                    outRect.right = margin - (imageCenterOffset - cellCenterOffset);
                }
                if (isInFirstRow(pos)) { //首行
                    outRect.top = padding;
                }
                // Every item row gets bottom padding, and only first rows of header-less groups
                // also get top padding.
                outRect.bottom = padding;
            } else if (isHeader(pos)) {
                outRect.right = outRect.left = padding; //标题两边padding
            } else if (isDivider(pos)) {
                outRect.top = outRect.bottom = smallPadding; //分割线上下padding
            }
        }

        private MenuItemDecoration(int imageSize, int padding, int smallPadding) {
            this.imageSize = imageSize;
            this.padding = padding;
            this.smallPadding = smallPadding;
        }
    }
}
