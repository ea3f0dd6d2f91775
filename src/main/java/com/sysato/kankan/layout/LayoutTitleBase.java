/*
 * Arranges a screen with a title bar across the top and a content container below it. The bar
 * holds the return button at the left, the centered title, the other view at the right and a
 * divider line along its bottom edge, and a shadow image sits over the container's top edge.
 * measureContent measures the children and stores their sizes, and layoutContent turns those sizes
 * into rectangles. onMeasure and onLayout then measure each child exactly to its stored size and
 * place it in its rectangle, so those fields must be filled before they are read. When the title
 * bar is not visible, the container grows upward to take its space.
 */
package com.sysato.kankan.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.community.view.BaseLayout;

public class LayoutTitleBase extends BaseLayout {

    /**
     * Container height from the first measure pass of any instance that yields a nonzero value.
     * Because it is static, every instance shares it, and it is not updated once set.
     */
    public static int defaultContentHeight;

    /**
     * Top padding and the horizontal inset for the return and other views, both refreshed in
     * measureContent.
     */
    private int paddingTop, sideMargin;
    private int barWidth, barHeight;
    private int returnBtnWidth, returnBtnHeight;
    private int titleWidth, titleHeight;
    private int otherBtnWidth, otherBtnHeight;
    private int shadowWidth, shadowHeight;
    private int containerWidth, containerHeight;
    private int lineHeight;

    /**
     * Rectangles in this layout's coordinates. setupViews creates them and layoutContent rewrites
     * them on each pass. onLayout reads them, so they stay null until setupViews has run.
     */
    private Rect titleBarRect;
    private Rect returnBtnRect;
    private Rect titleRect;
    private Rect otherRect;
    private Rect shadowRect;
    private Rect containerRect;
    private Rect lineRect;

    public View titleBar;
    public TextView returnButton, titleView, otherView;
    public ImageView shadowView;
    public FrameLayout containerLayout;
    public View lineView;

    /**
     * Selects the close icon instead of the back icon for the return button. It is false until
     * setIsClose is called with true.
     */
    private boolean isClose;

    public LayoutTitleBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this view as root attaches the layout's children here, so the lookups
        // below find them inside this view.
        LayoutInflater.from(context).inflate(R.layout.community_title_base_layout, this);

        titleBar = this.findViewById(R.id.title_bar_bg);
        returnButton = (TextView) this.findViewById(R.id.return_btn);
        titleView = (TextView) this.findViewById(com.book.fiction.R.id.title);
        lineView = this.findViewById(R.id.line);
        otherView = (TextView) this.findViewById(R.id.other);
        shadowView = (ImageView) this.findViewById(R.id.content_shadow);
        containerLayout = (FrameLayout) this.findViewById(R.id.container);

        // apply the initial return button background
        setIsClose(isClose);

    }

    @Override
    public void setupViews() {
        titleBarRect = new Rect();
        returnBtnRect = new Rect();
        titleRect = new Rect();
        otherRect = new Rect();
        shadowRect = new Rect();
        containerRect = new Rect();
        lineRect = new Rect();
    }

    @Override
    public void layoutContent(boolean changed, int l, int t, int r, int b) {
        // The bar spans the full measured width and starts below the top padding. The other rows
        // are positioned from its top or bottom.
        titleBarRect.left = 0;
        titleBarRect.right = barWidth + titleBarRect.left;
        titleBarRect.top = paddingTop;
        titleBarRect.bottom = barHeight + titleBarRect.top;

        returnBtnRect.left = sideMargin;
        returnBtnRect.right = returnBtnWidth + returnBtnRect.left;
        // Centers the button vertically inside the bar. With barHeight 168, button height 96 and
        // paddingTop 60, top = 36 + 60 = 96.
        returnBtnRect.top = (barHeight - returnBtnHeight) / 2 + titleBarRect.top;
        returnBtnRect.bottom = returnBtnHeight + returnBtnRect.top;

        // Centers the title horizontally. With measuredWidth 1080 and titleWidth 684, left = 198
        // and right = 882.
        titleRect.left = (measuredWidth - titleWidth)/ 2;
        titleRect.right = titleWidth + titleRect.left;
        titleRect.top = (barHeight - titleHeight) / 2 + titleBarRect.top;
        titleRect.bottom = titleHeight + titleRect.top;

        // Anchored from the right edge. With measuredWidth 1080 and sideMargin 24, right = 1056,
        // and a view 150 wide starts at 906.
        otherRect.right = measuredWidth - sideMargin;
        otherRect.left = otherRect.right - otherBtnWidth;
        otherRect.top = (barHeight - otherBtnHeight) / 2 + titleBarRect.top;
        otherRect.bottom = otherBtnHeight + otherRect.top;

        // The shadow starts where the bar ends, the same y as the container, so it overlaps the
        // container's top.
        shadowRect.left = 0;
        shadowRect.right = shadowWidth + shadowRect.left;
        shadowRect.top = titleBarRect.bottom;
        shadowRect.bottom = shadowHeight + shadowRect.top;

        containerRect.left = 0;
        containerRect.right = containerWidth + containerRect.left;
        containerRect.top = titleBarRect.bottom;
        containerRect.bottom = containerHeight + containerRect.top;

        // The line fills the last lineHeight pixels inside the bar, overlapping its bottom edge
        // rather than pushing the container down.
        lineRect.left = 0;
        lineRect.right = screenWidth;
        lineRect.top = titleBarRect.bottom - lineHeight;
        lineRect.bottom = titleBarRect.bottom;
    }

    @Override
    public void measureContent() {
        paddingTop = getPaddingTop();
        sideMargin = paddingSmall;

        // AT_MOST with the screen size lets each side view take its natural size, capped at the
        // screen.
        returnButton.measure(
                MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
        returnBtnWidth = returnButton.getMeasuredWidth();
        returnBtnHeight = returnButton.getMeasuredHeight();

        otherView.measure(
                MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
        otherBtnWidth = otherView.getMeasuredWidth();
        otherBtnHeight = otherView.getMeasuredHeight();

        // Reserves the wider side view plus two margins on each side, so the centered title cannot
        // reach either side view. With measuredWidth 1080, widths 96 and 150 and sideMargin 24,
        // titleWidth = 1080 - 300 - 96 = 684, which leaves 198 on each side.
        titleWidth = measuredWidth - Math.max(returnBtnWidth, otherBtnWidth) * 2 - sideMargin * 4;
        titleView.measure(
                MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
        titleHeight = titleView.getMeasuredHeight();

        barWidth = measuredWidth;
        // The bar height comes from actionBarHeight, not from the size of the bar's children.
        barHeight = actionBarHeight;
        shadowWidth = barWidth;
        shadowView.measure(
                MeasureSpec.makeMeasureSpec(shadowWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
        shadowHeight = shadowView.getMeasuredHeight();
        containerWidth = measuredWidth;
        // The container takes all the height below the top padding and the bar, so
        // containerRect.bottom works out to measuredHeight.
        containerHeight = measuredHeight - barHeight - paddingTop;
        // Zero means not yet recorded, so a pass that yields zero leaves the value open for a
        // later pass.
        if (defaultContentHeight == 0)
            defaultContentHeight = containerHeight;

        measureUnspecified(lineView);
        lineHeight = lineView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A hidden bar and its row are not placed. The container then starts at the bar's top,
        // which is paddingTop, and still ends at measuredHeight.
        if (titleBar.getVisibility() == View.VISIBLE) {
            titleBar.layout(
                    titleBarRect.left,
                    titleBarRect.top,
                    titleBarRect.right,
                    titleBarRect.bottom);
            returnButton.layout(
                    returnBtnRect.left,
                    returnBtnRect.top,
                    returnBtnRect.right,
                    returnBtnRect.bottom);
            titleView.layout(
                    titleRect.left,
                    titleRect.top,
                    titleRect.right,
                    titleRect.bottom);
            containerLayout.layout(
                    containerRect.left,
                    containerRect.top,
                    containerRect.right,
                    containerRect.bottom);
        } else {
            containerLayout.layout(
                    containerRect.left,
                    titleBarRect.top,
                    containerRect.right,
                    containerRect.bottom);
        }
        // The other view, the shadow and the line are placed whether or not the bar is visible.
        otherView.layout(
                otherRect.left,
                otherRect.top,
                otherRect.right,
                otherRect.bottom);
        shadowView.layout(
                shadowRect.left,
                shadowRect.top,
                shadowRect.right,
                shadowRect.bottom);
        layoutChild(lineView, lineRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The exact measures below run after the super call, fixing each child to the size stored
        // by measureContent.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (titleBar.getVisibility() == View.VISIBLE) {
            titleBar.measure(
                    MeasureSpec.makeMeasureSpec(barWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
            returnButton.measure(
                    MeasureSpec.makeMeasureSpec(returnBtnWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(returnBtnHeight, MeasureSpec.EXACTLY));
            titleView.measure(
                    MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
            containerLayout.measure(
                    MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(containerHeight, MeasureSpec.EXACTLY));
        } else {
            // Without the bar, the container height is measuredHeight - paddingTop, which matches
            // the span onLayout gives it.
            containerLayout.measure(
                    MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight - paddingTop, MeasureSpec.EXACTLY));
        }
        otherView.measure(
                MeasureSpec.makeMeasureSpec(otherBtnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(otherBtnHeight, MeasureSpec.EXACTLY));
        shadowView.measure(
                MeasureSpec.makeMeasureSpec(shadowWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(shadowHeight, MeasureSpec.EXACTLY));
        measureExactly(lineView, screenWidth, lineHeight);
        // Reports the size held by the base class rather than a sum of the children's sizes.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Swaps the return button's background drawable. It works any time after construction, because
     * returnButton is looked up in the constructor.
     */
    public void setIsClose(boolean isClose) {
        this.isClose = isClose;
        if (isClose)
            returnButton.setBackgroundResource(R.drawable.ic_close);
        else
            returnButton.setBackgroundResource(R.drawable.btn_back);
    }

}
