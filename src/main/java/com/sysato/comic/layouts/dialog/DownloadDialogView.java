/*
 * Lays out a dialog body with a title, two stacked tappable items and a background image behind
 * them, placing every child by hand. onMeasure computes sizes and rectangles only while the base
 * layout's screenWidth or viewHeight is zero, then reuses them. onLayout only puts each child into
 * its precomputed rectangle. Callers set the title, item texts, a shared tag and click listeners
 * after construction.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class DownloadDialogView extends BaseLayout {
    private int padding;
    private int itemPaddingTop;
    private int contentWidth;
    private int titleHeight;
    private int itemHeight;
    private int itemWidth;
    private int bgWidth;
    private int bgHeight;
    private Rect titleRect;
    private Rect firstItemRect;
    private Rect secondItemRect;
    private Rect bgRect;
    private TextView titleView;
    private TextView firstItemView;
    private TextView secondItemView;
    private ImageView bgView;

    public DownloadDialogView(Context context) {
        this(context, null);
    }

    public DownloadDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initAttributes(Context context) {

    }

    @Override
    public void initListeners(Context context) {
        Resources resource = context.getResources();
        // Reads the padding dimensions that onMeasure uses; the int cast truncates them to whole
        // pixels.
        padding = (int) resource.getDimension(R.dimen.dialog_padding);
        itemPaddingTop = (int) resource.getDimension(R.dimen.dialog_item_padding_top);
    }

    @Override
    public void initRects(Context context) {
        titleRect = new Rect();
        firstItemRect = new Rect();
        secondItemRect = new Rect();
        bgRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_download_view, this);
        bgView = (ImageView) findViewById(R.id.bg_view);
        titleView = (TextView) findViewById(R.id.title_view);
        firstItemView = (TextView) findViewById(R.id.first_item_view);
        secondItemView = (TextView) findViewById(R.id.second_item_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(titleView, titleRect);
        layoutView(firstItemView, firstItemRect);
        layoutView(secondItemView, secondItemRect);
        layoutView(bgView, bgRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Geometry is cached after the first pass, so while both values stay nonzero a later width
        // change does not recompute the rectangles.
        if (screenWidth == 0 || viewHeight == 0) {
            screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            measureUnspecified(titleView);
            titleHeight = titleView.getMeasuredHeight();
            // The title and items share the width left after side padding; for example, a width of
            // 1080 with padding 32 gives 1016.
            contentWidth = screenWidth - padding * 2;
            measureUnspecified(firstItemView);
            itemHeight = firstItemView.getMeasuredHeight();
            itemWidth = contentWidth;
            bgWidth = screenWidth;
            // The height stacks top padding, title, padding, first item, itemPaddingTop, second
            // item and bottom padding. For example, padding 20, title 50, items 40 and
            // itemPaddingTop 10 give 60 + 50 + 80 + 10 = 200. The background uses the same height.
            bgHeight = viewHeight = padding * 3 + titleHeight + itemHeight * 2 + itemPaddingTop;

            Rect titleRect = this.titleRect;
            titleRect.left = padding;
            titleRect.right = titleRect.left + itemWidth;
            titleRect.top = padding;
            titleRect.bottom = titleRect.top + titleHeight;

            Rect firstItemRect = this.firstItemRect;
            firstItemRect.left = padding;
            firstItemRect.right = firstItemRect.left + itemWidth;
            // Each item starts below the previous child plus its gap, so the rectangles never
            // overlap vertically.
            firstItemRect.top = titleRect.bottom + padding;
            firstItemRect.bottom = firstItemRect.top + itemHeight;

            Rect secondItemRect = this.secondItemRect;
            secondItemRect.left = padding;
            secondItemRect.right = secondItemRect.left + itemWidth;
            secondItemRect.top = firstItemRect.bottom + itemPaddingTop;
            secondItemRect.bottom = secondItemRect.top + itemHeight;

            Rect bgRect = this.bgRect;
            // The background fills the whole view from (0, 0), behind the padded title and items.
            bgRect.left = 0;
            bgRect.right = bgRect.left + bgWidth;
            bgRect.top = 0;
            bgRect.bottom = bgRect.top + bgHeight;
        }

        // Children are given the cached sizes on every pass, not only when the geometry is
        // rebuilt.
        measureView(titleView, contentWidth, titleHeight);
        measureView(firstItemView, itemWidth, itemHeight);
        measureView(secondItemView, itemWidth, itemHeight);
        measureView(bgView, bgWidth, bgHeight);

        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void setFirstItemListener(OnClickListener listener) {
        firstItemView.setOnClickListener(listener);
    }

    public void setFirstItemText(int resourceId) {
        firstItemView.setText(resourceId);
    }

    /**
     * Both items carry the same tag, so a shared click listener can read it from either view.
     */
    public void setItemTag(Object tag) {
        firstItemView.setTag(tag);
        secondItemView.setTag(tag);
    }

    public void setSecondItemListener(OnClickListener listener) {
        secondItemView.setOnClickListener(listener);
    }

    public void setSecondItemText(int resourceId) {
        secondItemView.setText(resourceId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
