/*
 * View group that lays its children out left to right and wraps them into rows whenever the next
 * child would pass the width inside the padding. onMeasure measures each child and adds up row
 * widths and heights to size the view. onLayout redoes the row breaks with the measured sizes,
 * storing each row's views, height and width at the same index in three parallel lists, then
 * places the rows from top to bottom. gravity decides each row's start: left, centered or
 * right-aligned. Child params are always MarginLayoutParams through the generate methods, which
 * the casts in both passes depend on.
 */
package com.zhy.view.flowlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout2 extends ViewGroup {

    /**
     * lines, lineHeights and lineWidths are cleared and rebuilt on every layout pass. Entry i of
     * each describes row i, and widths and heights include child margins but not padding.
     */
    protected List<List<View>> lines = new ArrayList<List<View>>();
    protected List<Integer> lineHeights = new ArrayList<Integer>();
    protected List<Integer> lineWidths = new ArrayList<Integer>();
    private int gravity;

    public FlowLayout2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Scratch row used during onLayout. Field initializers run before the constructor body, so it
     * is ready despite being declared after the first constructor.
     */
    private List<View> currentLine = new ArrayList<View>();

    public FlowLayout2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, FlowLayoutAttrs.FLOW_LAYOUT_ATTRS);
        // Reads the value at index 1 (GRAVITY_RIGHT) of the styled attribute array, defaulting to
        // -1 when unset. onLayout handles -1, 0 and 1.
        gravity = a.getInt(FlowLayoutAttrs.GRAVITY_RIGHT, -1);
        a.recycle();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Margin params let onMeasure and onLayout cast every child's params and read its margins.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        lines.clear();
        lineHeights.clear();
        lineWidths.clear();
        // Clearing is needed because currentLine still points at the last row list from the
        // previous pass. lines has already been emptied, so nothing still in use is affected.
        currentLine.clear();
        int width = getWidth();
        int childCount = getChildCount();
        int lineWidth = 0;
        int lineHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The row breaks before adding a child that would overflow. If the first visible child
            // is already too wide, an empty row of width and height 0 is pushed first, and the
            // child starts the next row.
            if (lineWidth + childWidth + lp.leftMargin + lp.rightMargin > width - getPaddingLeft() - getPaddingRight()) {
                lineHeights.add(lineHeight);
                lines.add(currentLine);
                lineWidths.add(lineWidth);
                lineWidth = 0;
                lineHeight = childHeight + lp.topMargin + lp.bottomMargin;
                currentLine = new ArrayList<View>();
            }
            lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
            lineHeight = Math.max(lineHeight,
                    childHeight + lp.topMargin + lp.bottomMargin);
            currentLine.add(child);
        }
        // Flushes the last row. With no visible children, this leaves one empty row of zero
        // height.
        lineHeights.add(lineHeight);
        lineWidths.add(lineWidth);
        lines.add(currentLine);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int lineNum = lines.size();
        for (int i = 0; i < lineNum; i++) {
            currentLine = lines.get(i);
            lineHeight = lineHeights.get(i);
            lineWidth = lineWidths.get(i);
            if (gravity == -1) { // left
                left = getPaddingLeft();
            } else if (gravity == 0) {// center
                // Centering uses the whole view width, then shifts by the left padding. For
                // example, width 300, row 200 and left padding 10 give left 60.
                left = (width - lineWidth) / 2 + getPaddingLeft();
            } else if (gravity == 1) {// right
                // For example, width 300, row 200 and right padding 10 give left 90.
                left = width - lineWidth - getPaddingRight();
            }
            for (int j = 0; j < currentLine.size(); j++) {
                View child = currentLine.get(j);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int lc = left + lp.leftMargin;
                int tc = top + lp.topMargin;
                int rc = lc + child.getMeasuredWidth();
                int bc = tc + child.getMeasuredHeight();
                child.layout(lc, tc, rc, bc);
                left += child.getMeasuredWidth() + lp.leftMargin
                        + lp.rightMargin;
            }
            // Each row moves down by its tallest child's height plus margins. Rows do not add
            // spacing of their own.
            top += lineHeight;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int lineWidth = 0;
        int lineHeight = 0;
        int viewWidth = 0;
        int viewHeight = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                // The last-row flush at the end of the loop is skipped for a GONE child. When the
                // final child is GONE, the current row is therefore flushed here instead.
                if (i == childCount - 1) {
                    viewWidth = Math.max(lineWidth, viewWidth);
                    viewHeight += lineHeight;
                }
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // With 100 available, children 40x20, 40x30 and 40x10 give row one of width 80 and
            // height 30. The third child wraps, so viewWidth is 80 and viewHeight is 30 + 10 = 40.
            if (lineWidth + childWidth > width - getPaddingLeft() - getPaddingRight()) {
                viewWidth = Math.max(viewWidth, lineWidth);
                viewHeight += lineHeight;
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            if (i == childCount - 1) {
                viewWidth = Math.max(lineWidth, viewWidth);
                viewHeight += lineHeight;
            }
        }
        // For AT_MOST or UNSPECIFIED modes, the size is the content size plus padding. An EXACTLY
        // size is used as given.
        if (modeWidth != MeasureSpec.EXACTLY)
            width = viewWidth + getPaddingLeft() + getPaddingRight();
        if (modeHeight != MeasureSpec.EXACTLY)
            height = viewHeight + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Wraps params that arrive without margins, such as those passed to addView, so the
        // MarginLayoutParams casts hold.
        return new MarginLayoutParams(p);
    }

}
