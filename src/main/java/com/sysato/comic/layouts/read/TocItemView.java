/*
 * Lays out one table-of-contents row by hand: a title on the left, an optional "current" marker
 * just after the title, and an optional status icon at the right edge. onMeasure computes the
 * child sizes and the three Rects once, and clamps the title so it does not run into whichever
 * icons are visible. onLayout only places each child into its Rect. setIsCurrent and setStatus
 * change icon visibility and the title colour, but visibility is read only while those cached
 * sizes are computed, and nothing in this class resets screenWidth or viewHeight.
 */
package com.sysato.comic.layouts.read;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class TocItemView extends BaseLayout {

    /**
     * Child positions in this view's own coordinates, written by onMeasure and read by onLayout.
     */
    private Rect titleRect;
    private Rect currentRect;
    private Rect statusRect;

    private TextView titleView;
    private ImageView currentView;
    private ImageView statusView;

    private int currentWidth;
    private int currentHeight;
    private int statusWidth;
    private int statusHeight;
    /**
     * Fixed row height from resources; the title is measured to exactly this height and viewHeight
     * copies it.
     */
    private int itemHeight;
    private int titleWidth;

    private int titlePaddingLeft;
    private int titlePaddingRight;
    private int currentGap;
    private int statusPaddingRight;

    public TocItemView(Context context) {
        this(context, null);
    }

    public TocItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initListeners(Context context) {
        // This hook loads the horizontal paddings in pixels; getDimension returns a float that the
        // cast truncates.
        Resources resources = context.getResources();
        titlePaddingLeft = (int) resources.getDimension(R.dimen.padding_20_size);
        titlePaddingRight = (int) resources.getDimension(R.dimen.padding_10_size);
        currentGap = (int) resources.getDimension(R.dimen.padding_8_size);
        statusPaddingRight = (int) resources.getDimension(R.dimen.padding_10_size);
    }

    @Override
    public void initRects(Context context) {
        titleRect = new Rect();
        currentRect = new Rect();
        statusRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {
        itemHeight = (int) context.getResources().getDimension(R.dimen.size_53);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cartoon_toc_item_layout, this);
        titleView = (TextView) findViewById(R.id.item_toc_title);
        currentView = (ImageView) findViewById(R.id.item_toc_current);
        statusView = (ImageView) findViewById(R.id.item_toc_status);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutView(titleView, titleRect);
        layoutView(currentView, currentRect);
        layoutView(statusView, statusRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes and positions are computed only once
        if (screenWidth == 0 || viewHeight == 0) {
            screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            measureUnspecified(currentView);
            currentWidth = currentView.getMeasuredWidth();
            currentHeight = currentView.getMeasuredHeight();

            measureUnspecified(statusView);
            statusWidth = statusView.getMeasuredWidth();
            statusHeight = statusView.getMeasuredHeight();

            int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
            titleView.measure(widthSpec, heightSpec);
            titleWidth = titleView.getMeasuredWidth();
            // The title may only use the room left by the visible icons
            int maxWidth = screenWidth - titlePaddingLeft - titlePaddingRight;
            if (statusView.getVisibility() == VISIBLE) {
                maxWidth -= statusWidth + statusPaddingRight;
            }
            if (currentView.getVisibility() == VISIBLE) {
                maxWidth -= currentWidth + currentGap;
            }
            if (titleWidth > maxWidth) {
                titleWidth = maxWidth;
            }

            viewHeight = itemHeight;
            titleRect.top = 0;
            titleRect.left = titlePaddingLeft;
            titleRect.right = titleRect.left + titleWidth;
            titleRect.bottom = titleRect.top + viewHeight;

            // Centres the icon vertically, e.g. (159 - 48) / 2 = 55; integer division puts an odd
            // leftover pixel below the icon.
            statusRect.top = (viewHeight - statusHeight) / 2;
            // The status icon hugs the right edge, inset by titlePaddingRight, whatever the title
            // width is.
            statusRect.right = screenWidth - titlePaddingRight;
            statusRect.left = statusRect.right - statusWidth;
            statusRect.bottom = statusRect.top + statusHeight;

            currentRect.top = (viewHeight - currentHeight) / 2;
            // The marker follows the end of the clamped title, so it sits right after a short
            // title rather than in a fixed column.
            currentRect.left = titleRect.right + currentGap;
            currentRect.right = currentRect.left + currentWidth;
            currentRect.bottom = currentRect.top + currentHeight;
        }

        // These calls run on every pass, even when the cached sizes are reused, so each child is
        // measured before layout.
        measureView(titleView, titleWidth, itemHeight);
        measureView(currentView, currentWidth, currentHeight);
        measureView(statusView, statusWidth, statusHeight);
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void setIsCurrent(boolean isCurrent) {
        if (isCurrent) {
            titleView.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            currentView.setVisibility(VISIBLE);
        } else {
            titleView.setTextColor(getContext().getResources().getColor(R.color.white_text_color));
            currentView.setVisibility(GONE);
        }
    }

    /**
     * 0 hides the icon, 1 shows the lock image and 2 shows the unlock image; any other value
     * leaves the icon as it was.
     */
    public void setStatus(int status) {
        switch (status) {
            case 0:
                statusView.setVisibility(GONE);
                break;
            case 1:
                statusView.setVisibility(VISIBLE);
                statusView.setImageResource(R.drawable.ic_toc_lock);
                break;
            case 2:
                statusView.setVisibility(VISIBLE);
                statusView.setImageResource(R.drawable.ic_toc_unlock);
                break;
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
