/*
 * Shows a list of tag strings as pages of ten in a ViewPager, each page a five-column GridView,
 * with a row of page dots below when there is more than one page and a 1 px divider at the bottom.
 * setItemData splits the data, builds one grid and adapter per page, sizes the pager from the
 * first page and selects defaultSelectedPosition. Each item is addressed by a global position,
 * page * 10 + index, which every cell stores as its tag. A click feeds that tag back through
 * selectItem and then to the OnTagItemClickListener. Swiping only moves the highlighted dot and
 * currentPage, not the selected item.
 */
package com.sysato.comic.layouts.category;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.book.fiction.R;

import java.util.ArrayList;

public class ChannelSubTagView extends LinearLayout {

    /**
     * One String array per page, at most ten strings each; each TagGridAdapter reads its page from
     * here.
     */
    private ArrayList<String[]> pages;
    /**
     * Kept index-aligned with grids: adapters.get(i) and grids.get(i) both belong to page i.
     */
    private ArrayList<TagGridAdapter> adapters;
    private ArrayList<GridView> grids;
    private LinearLayout indicatorContainer;
    private ImageView[] indicators;
    /**
     * Global position selected when setItemData runs; its page also decides which dot starts
     * selected.
     */
    private int defaultSelectedPosition;
    /**
     * currentPage and currentItemIndex hold the page and in-page slot of the last selection, both
     * -1 before any selection.
     */
    private int currentPage = -1;
    private int currentItemIndex = -1;
    private ViewPager pager;
    private int indicatorContainerHeight;
    private int itemHeight;
    private int gridPaddingTop, gridPaddingLeft, gridPaddingRight, gridPaddingBottom;
    private int verticalSpacing, horizontalSpacing;
    private OnTagItemClickListener tagClickListener;

    public ChannelSubTagView(Context context) {
        this(context, null);
    }

    public ChannelSubTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        loadDimensions();

        grids = new ArrayList<>();
        adapters = new ArrayList<>();
        pager = new ViewPager(context);
        indicatorContainer = new LinearLayout(context);

        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pager.setBackgroundColor(Color.WHITE);
        pager.addOnPageChangeListener(pageChangeListener);
        indicatorContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, indicatorContainerHeight));
        indicatorContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        indicatorContainer.setBackgroundColor(Color.WHITE);
        addView(pager);
        addView(indicatorContainer);
        View dividingLineView = new View(context);
        dividingLineView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        dividingLineView.setBackgroundResource(R.drawable.item_dividing_line);
        addView(dividingLineView);
    }

    /**
     * (length + 9) / 10 - 1 is the index of the last page, so 25 items give pages of 10, 10 and 5,
     * 20 items give 10 and 10, and no items give no page.
     */
    private ArrayList<String[]> splitIntoPages(String[] itemData) {
        ArrayList<String[]> pageData = new ArrayList<>();
        int totalPages = (itemData.length + 9) / 10 - 1;
        for (int i = 0; i <= totalPages; i++) {
            int itemCount;
            if (i == totalPages) {
                if (itemData.length % 10 == 0) {
                    itemCount = 10;
                } else {
                    itemCount = itemData.length % 10;
                }
            } else {
                itemCount = 10;
            }
            String[] page = new String[itemCount];
            // Page i starts at global index i * 10, e.g. the third page of 25 items copies indices
            // 20 to 24.
            System.arraycopy(itemData, i * 10, page, 0, itemCount);
            pageData.add(page);
        }
        return pageData;
    }

    private void loadDimensions() {
        Resources res = getResources();
        indicatorContainerHeight = (int) res.getDimension(R.dimen.channel_sub_tag_indicator_container_height);
        itemHeight = (int) res.getDimension(R.dimen.channel_sub_tag_item_height);
        gridPaddingTop = (int) res.getDimension(R.dimen.channel_sub_tag_grid_padding_top);
        gridPaddingLeft = (int) res.getDimension(R.dimen.channel_sub_tag_grid_padding_left);
        // Grid padding is symmetric: right equals left and bottom equals top.
        gridPaddingRight = gridPaddingLeft;
        gridPaddingBottom = gridPaddingTop;
        verticalSpacing = (int) res.getDimension(R.dimen.channel_sub_tag_grid_vertical_spacing);
        horizontalSpacing = (int) res.getDimension(R.dimen.channel_sub_tag_grid_horizontal_spacing);
    }

    private void addGridPage(int pageIndex) {
        GridView grid = new GridView(getContext());
        grid.setBackgroundColor(Color.WHITE);
        // Five columns with ten items per page give at most two rows, which getViewPagerHeight
        // relies on.
        grid.setNumColumns(5);
        grid.setPadding(gridPaddingLeft, gridPaddingTop, gridPaddingRight, gridPaddingBottom);
        grid.setVerticalSpacing(verticalSpacing);
        grid.setHorizontalSpacing(horizontalSpacing);
        grid.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TagGridAdapter adapter = new TagGridAdapter(pageIndex);
        adapter.setItemClickListener(itemClickListener);
        grid.setAdapter(adapter);
        adapters.add(adapter);
        grids.add(grid);
    }

    private void buildIndicators() {
        // With one page or none, the dot container is hidden, which also drops its height from
        // getViewHeight.
        if (grids == null || grids.size() < 2) {
            indicatorContainer.setVisibility(GONE);
            return;
        }
        indicatorContainer.removeAllViews();
        indicatorContainer.setVisibility(VISIBLE);
        int pageSize = pages.size();
        indicators = new ImageView[pageSize];
        int padding = (int) getResources().getDimension(R.dimen.channel_sub_tag_indicator_padding);
        for (int i = 0; i < pageSize; i++) {
            indicators[i] = new ImageView(getContext());
            indicators[i].setImageResource(R.drawable.channel_sub_tag_indicator_bg);
            indicators[i].setPadding(padding, 0, padding, 0);
            // The dot of the default page is lit, e.g. default position 13 lights dot 1.
            if (i == defaultSelectedPosition / 10) {
                indicators[i].setSelected(true);
            } else {
                indicators[i].setSelected(false);
            }
            indicatorContainer.addView(indicators[i]);
        }
    }

    private void selectItem(int position) {
        if (pages == null || adapters == null) {
            return;
        }
        // A global position splits into page and slot, e.g. 23 gives page 2, slot 3. A page past
        // the end is clamped to the last page while the slot is kept, and TagGridAdapter then
        // clamps the slot to that page's last item.
        currentPage = position / 10;
        currentItemIndex = position % 10;

        // A negative position such as -3 gives page 0 and slot -3 through Java's truncating
        // division, and no cell then matches the slot.
        if (currentPage < 0) {
            currentPage = 0;
        } else if (currentPage >= pages.size()) {
            currentPage = pages.size() - 1;
        }
        pager.setCurrentItem(currentPage);
        // Every other page's adapter is cleared to -1, so only one cell in the whole view is
        // highlighted.
        for (int i = 0; i < adapters.size(); i++) {
            if (i == currentPage) {
                adapters.get(i).setSelectedIndex(currentItemIndex);
            } else {
                adapters.get(i).setSelectedIndex(-1);
            }
        }
    }

    private int getViewPagerHeight() {
        if (pages == null || pages.size() == 0) {
            return 0;
        }
        String[] firstPage = pages.get(0);
        // Only the first page is checked, and it is the fullest because only the last page can be
        // short. More than five items means two rows plus one vertical spacing; otherwise the
        // pager holds one row.
        if (firstPage.length > 5) {
            return gridPaddingTop + gridPaddingBottom + itemHeight * 2 + verticalSpacing;
        } else {
            return gridPaddingTop + gridPaddingBottom + itemHeight;
        }
    }

    public int getViewHeight() {
        // The dot row adds its height only while visible, which is when there are at least two
        // pages.
        if (indicatorContainer.getVisibility() == VISIBLE) {
            return indicatorContainerHeight + getViewPagerHeight();
        } else {
            return getViewPagerHeight();
        }
    }

    /**
     * Takes effect on the next setItemData, which reads it for the initial dot and selection; it
     * does not move the current selection.
     */
    public void setDefaultSelectedPosition(int position) {
        defaultSelectedPosition = position;
    }

    public void setItemData(String[] itemData) {
        // A null array leaves the current pages untouched; an empty one yields no pages, a
        // zero-height pager and no dots.
        if (itemData == null) {
            return;
        }
        grids.clear();
        adapters.clear();
        // pages must be set before addGridPage, because the TagGridAdapter constructor reads its
        // page from it.
        pages = splitIntoPages(itemData);
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                addGridPage(i);
            }
        }
        buildIndicators();
        pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getViewPagerHeight()));
        // Setting a fresh adapter makes the ViewPager rebuild its pages from the new grids list.
        pager.setAdapter(new TagPagerAdapter());
        selectItem(defaultSelectedPosition);
    }

    public void setOnTagItemClickListener(OnTagItemClickListener listener) {
        tagClickListener = listener;
    }

    public void setSelected(int position) {
        selectItem(position);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            if (position < indicators.length) {
                // currentPage may already hold the new page when selectItem set it before
                // setCurrentItem, so every dot is cleared first.
                for (ImageView indicator : indicators) {
                    indicator.setSelected(false);
                }
                indicators[position].setSelected(true);
                currentPage = position;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the global position set in getView.
            int position = (Integer) v.getTag();
            // update selected item
            selectItem(position);
            if (tagClickListener != null) {
                // For an in-range tag, currentPage * 10 + currentItemIndex equals the clicked
                // position; after clamping it is the adjusted position.
                tagClickListener.onItemClick(v, currentPage,
                        currentPage * 10 + currentItemIndex);
            }
        }
    };

    public interface OnTagItemClickListener {

        /**
         * page is the page index, and position is the global position, page * 10 + slot.
         */
        void onItemClick(View v, int page, int position);
    }

    private class TagGridAdapter extends BaseAdapter {

        private int pageIndex;
        private String[] items;
        private OnClickListener itemClickListener;
        /**
         * Slot of the highlighted cell on this page, -1 for none.
         */
        private int selectedIndex = -1;

        public TagGridAdapter(int pageIndex) {
            this.pageIndex = pageIndex;
            // items is read once here; setItemData builds new adapters rather than updating this
            // one.
            items = pages.get(pageIndex);
        }

        public void setSelectedIndex(int value) {
            if (selectedIndex != value) {
                // Redraws only on a change. An index at or past the end becomes the last item,
                // e.g. 7 on a five-item page gives 4.
                selectedIndex = value >= items.length ? (items.length - 1) : value;
                this.notifyDataSetChanged();
            }
        }

        public void setItemClickListener(OnClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView itemView;
            // A recycled cell is reused only if it is a TextView; a new cell gets centred text,
            // the item text size and a fixed itemHeight.
            if (convertView != null && convertView instanceof TextView) {
                itemView = (TextView) convertView;
            } else {
                itemView = new TextView(getContext());
                itemView.setGravity(Gravity.CENTER);
                itemView.setEnabled(true);
                itemView.setClickable(true);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.channel_sub_tag_item_text_size));
                itemView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight));
            }
            itemView.setText(items[position]);
            itemView.setOnClickListener(itemClickListener);
            // Stores page * 10 + position so the shared click listener can recover the global
            // position.
            itemView.setTag(pageIndex * 10 + position);
            if (position == selectedIndex) {
                itemView.setBackgroundResource(R.drawable.detail_cartoon_pressed);
                itemView.setTextColor(getResources().getColor(R.color.channel_sub_tag_item_selected_text_color));
            } else {
                itemView.setBackgroundResource(R.drawable.channel_sub_tag_item_bg);
                itemView.setTextColor(getResources().getColor(R.color.channel_sub_tag_item_unselected_text_color));
            }
            return itemView;
        }
    }

    class TagPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the GridView itself, so it is removed directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return grids == null ? 0 : grids.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // The inherited default returns POSITION_UNCHANGED, so existing pages are kept on
            // notifyDataSetChanged.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are the grids prebuilt by setItemData, added to the pager when it needs them.
            container.addView(grids.get(position));
            return grids.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
