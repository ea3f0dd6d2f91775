/*
 * Inflates an account page into this ScaledViewGroup and stacks its children down the screen. A
 * header sits at the top-left, followed by a RecyclerView, a title, a subtitle and a footer, each
 * centred horizontally. computeSizes derives the sizes, onMeasure measures each child exactly to
 * them, layoutChildren turns them into rects and onLayout places the children at those rects. Each
 * step reads fields that an earlier step filled.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravovio.account.ColorRes;
import com.bravovio.account.AccountIds;
import com.bravovio.account.AccountLayouts;

public class AccountPageLayout extends ScaledViewGroup {

    private Rect headerRect;
    private Rect listRect;
    private Rect titleRect;
    private Rect subtitleRect;
    private Rect footerRect;

    private int headerWidth;
    private int headerHeight;
    private int listWidth;
    private int listHeight;
    private int titleWidth;
    private int titleHeight;
    private int subtitleWidth;
    private int subtitleHeight;
    private int footerWidth;
    private int footerHeight;

    public NewAccountSingleHeaderLayout headerLayout;
    public RecyclerView listView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView footerView;

    public AccountPageLayout(Context context) {
        this(context, null);
    }

    public AccountPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The children come from the inflated layout resource; each cast requires the view with
        // that id to be of the cast type.
        LayoutInflater.from(context).inflate(AccountLayouts.accountPage, this);
        headerLayout = (NewAccountSingleHeaderLayout) findViewById(AccountIds.pageHeader);
        listView = (RecyclerView) findViewById(AccountIds.pageList);
        titleView = (TextView) findViewById(AccountIds.pageTitle);
        subtitleView = (TextView) findViewById(AccountIds.pageSubtitle);
        footerView = (TextView) findViewById(AccountIds.pageFooter);
        setBackgroundColor(context.getResources().getColor(ColorRes.colorBorder));
    }

    @Override
    public void initRects() {
        headerRect = new Rect();
        listRect = new Rect();
        titleRect = new Rect();
        subtitleRect = new Rect();
        footerRect = new Rect();
    }

    @Override
    public void layoutChildren(boolean changed, int left, int top, int right, int bottom) {
        // 设置rect
        int headerTop = 0;
        // The header is pinned to the top-left corner at its own measured size rather than
        // centred; each later rect starts from the bottom of the one above it.
        headerRect.left = 0;
        headerRect.right = headerRect.left + headerWidth;
        headerRect.top = headerTop;
        headerRect.bottom = headerRect.top + headerHeight;

        listRect.left = (measuredWidth - listWidth) / 2;
        listRect.right = listRect.left + listWidth;
        // Going down the stack, the gaps are twice spacingLarge, then spacingLarge, spacingLarge
        // again, and finally twice spacingSmall, all taken from the superclass.
        listRect.top = headerRect.bottom + spacingLarge * 2;
        listRect.bottom = listRect.top + listHeight;

        titleRect.left = (measuredWidth - titleWidth) / 2;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = listRect.bottom + spacingLarge;
        titleRect.bottom = titleRect.top + titleHeight;

        subtitleRect.left = (measuredWidth - subtitleWidth) / 2;
        subtitleRect.right = subtitleRect.left + subtitleWidth;
        subtitleRect.top = titleRect.bottom + spacingLarge;
        subtitleRect.bottom = subtitleRect.top + subtitleHeight;

        footerRect.left = (measuredWidth - footerWidth) / 2;
        footerRect.right = footerRect.left + footerWidth;
        footerRect.top = subtitleRect.bottom + spacingSmall * 2;
        footerRect.bottom = footerRect.top + footerHeight;
    }


    @Override
    public void computeSizes() {
        // The page always takes the full display size, whatever the parent's specs say.
        measuredWidth = screenWidth;
        measuredHeight = screenHeight;

        measureToZero(headerLayout);

        headerWidth = headerLayout.getMeasuredWidth();
        headerHeight = headerLayout.getMeasuredHeight();

        // Example: on a display 640 wide and 1134 high the list is 584 x 140; on one 720 wide it
        // is 720 * 584 / 640 = 657 px wide after integer truncation.
        listWidth = screenWidth * 584 / 640;
        listHeight = screenHeight * 140 / 1134;

        // The title can wrap within the list width, and its height follows the number of lines.
        titleView.measure(MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleWidth = titleView.getMeasuredWidth();
        titleHeight = titleView.getMeasuredHeight();

        measureToZero(subtitleView);
        // The subtitle is stretched to the list width, while its height comes from the earlier
        // measure.
        subtitleWidth = listWidth;
        subtitleHeight = subtitleView.getMeasuredHeight();

        measureToZero(footerView);
        footerWidth = footerView.getMeasuredWidth();
        footerHeight = footerView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // These positions come from the rects layoutChildren fills, so those rects must be current
        // before this point.
        layoutView(headerLayout, headerRect);
        layoutView(listView, listRect);
        layoutView(titleView, titleRect);
        layoutView(subtitleView, subtitleRect);
        layoutView(footerView, footerRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured exactly to the fields computeSizes fills, so those fields must
        // already be set when these calls run.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 测量
        measureExactly(headerLayout, headerWidth, headerHeight);
        measureExactly(listView, listWidth, listHeight);
        measureExactly(titleView, titleWidth, titleHeight);
        measureExactly(subtitleView, subtitleWidth, subtitleHeight);
        measureExactly(footerView, footerWidth, footerHeight);
        // 设置尺寸
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
