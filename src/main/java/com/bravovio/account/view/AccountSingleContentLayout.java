/*
 * Lays out a centered column of four children inflated from a layout resource: a title, a
 * subtitle, a RecyclerView list and a footer text. On a measure pass the base class runs
 * computeSizes, which derives this view's size from the screen and each child's size, and
 * onMeasure then forces those sizes on the children. On layout the base calls layoutChildren to
 * stack the rects top to bottom, each starting from the previous bottom, and onLayout applies
 * them.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravovio.account.AccountIds;
import com.bravovio.account.AccountLayouts;

public class AccountSingleContentLayout extends ScaledViewGroup {
    public TextView topText;
    public TextView subText;
    public RecyclerView list;
    public TextView footerText;

    private int innerWidth;
    private int topTextWidth;
    private int topTextHeight;
    private int subTextWidth;
    private int subTextHeight;
    private int recyclerWidth;
    private int recyclerHeight;
    private int footerWidth;
    private int footerHeight;

    private Rect topTextRect;
    private Rect subTextRect;
    private Rect listRect;
    private Rect footerRect;

    public AccountSingleContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(AccountLayouts.layout_account_single_content, this);

        topText = (TextView) findViewById(AccountIds.title_text);
        subText = (TextView) findViewById(AccountIds.subtitle_text);
        list = (RecyclerView) findViewById(AccountIds.account_list);
        footerText = (TextView) findViewById(AccountIds.footer_text);
    }

    @Override
    public void initRects() {
        topTextRect = new Rect();
        subTextRect = new Rect();
        listRect = new Rect();
        footerRect = new Rect();
    }

    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        // The title is centered in measuredWidth, and because topTextWidth equals innerWidth its
        // left edge always lands at 3 * spacingSmall, e.g. (510 - 486) / 2 = 12 when spacingSmall
        // is 4.
        int centerLeftStart = (measuredWidth - topTextWidth) / 2;
        topTextRect.left = centerLeftStart;
        topTextRect.right = centerLeftStart + topTextWidth;
        // Each later rect starts from the bottom of the one above, so a taller child pushes
        // everything under it down.
        topTextRect.top = spacingXLarge * 3;
        topTextRect.bottom = topTextRect.top + topTextHeight;

        subTextRect.top = topTextRect.bottom + spacingLarge;
        subTextRect.bottom = subTextRect.top + subTextHeight;
        int subTextLeftStart = (measuredWidth - subTextWidth) / 2;
        subTextRect.left = subTextLeftStart;
        subTextRect.right = subTextLeftStart + subTextWidth;

        listRect.top = subTextRect.bottom + spacingSmall;
        listRect.bottom = listRect.top + recyclerHeight;
        listRect.left = (measuredWidth - recyclerWidth) / 2;
        listRect.right = listRect.left + recyclerWidth;

        footerRect.top = listRect.bottom + spacingLarge;
        footerRect.bottom = footerRect.top + footerHeight;
        footerRect.left = (measuredWidth - footerWidth) / 2;
        footerRect.right = footerRect.left + footerWidth;
    }

    @Override
    public void computeSizes() {
        // Multiplying before dividing keeps integer precision: a 720 by 1280 screen gives 720 *
        // 510 / 640 = 573 wide and 1280 * 550 / 1002 = 702 tall. This replaces the width the base
        // took from the spec.
        measuredWidth = (screenWidth * 510 / 640);
        measuredHeight = (screenHeight * 550 / 1002);
        innerWidth = measuredWidth - spacingSmall * 6;

        // AT_MOST lets the footer wrap within innerWidth while taking as many lines as it needs in
        // height; its measured size is what onMeasure later forces back on it.
        footerText.measure(View.MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        footerWidth = footerText.getMeasuredWidth();
        footerHeight = footerText.getMeasuredHeight();

        recyclerWidth = innerWidth;
        // The list height is a fixed share of the screen, not derived from its item count.
        recyclerHeight = screenHeight * 140 / 1002;

        measureToZero(topText);
        topTextWidth = innerWidth;
        topTextHeight = topText.getMeasuredHeight();

        measureToZero(subText);
        subTextWidth = innerWidth;
        subTextHeight = subText.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutView(topText, topTextRect);
        layoutView(subText, subTextRect);
        layoutView(list, listRect);
        layoutView(footerText, footerRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureExactly(topText, topTextWidth, topTextHeight);
        measureExactly(subText, subTextWidth, subTextHeight);
        measureExactly(list, recyclerWidth, recyclerHeight);
        measureExactly(footerText, footerWidth, footerHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
