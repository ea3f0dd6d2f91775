/*
 * Lays out a RecyclerView with one line of grey text beneath it. Both are indented from the left
 * edge by amounts scaled from the display size read at construction. onMeasure computes the
 * margins, measures both children and caches their sizes. onLayout then turns those cached sizes
 * into rects and places the children, so a measure pass must come before each layout.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravovio.account.AccountDrawables;

public class AccountListLayout extends ViewGroup {

    /**
     * Display size in pixels, read once in setupViews; every scaled margin and the text size are
     * computed from these values.
     */
    private int screenWidth;
    private int screenHeight;

    private Rect recyclerRect;
    private Rect textRect;

    private int recyclerWidth;
    private int recyclerHeight;
    private int textWidth;
    private int textHeight;

    private int marginLeft;
    private int marginTop;
    private int spacing;

    public RecyclerView recyclerView;
    public TextView textView;

    public AccountListLayout(Context context) {
        this(context, null);
    }

    public AccountListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
        initRects();
    }

    private void setupViews(Context context) {
        setBackgroundResource(AccountDrawables.listBackground);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        recyclerView = new RecyclerView(context);
        addView(recyclerView);
        textView = new TextView(context);
        textView.setIncludeFontPadding(false);
        // The text size and the text row height reserved in onMeasure use the same expression, so
        // the row is exactly as tall as the text size: 24 px on a display 1080 px high, 16 px on
        // one 720 px high.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * screenHeight / 1080);
        textView.setTextColor(Color.parseColor("#818181"));
        addView(textView);
    }

    private void initRects() {
        recyclerRect = new Rect();
        textRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutChildren();

        recyclerView.layout(recyclerRect.left, recyclerRect.top,
                recyclerRect.right, recyclerRect.bottom);
        textView.layout(textRect.left, textRect.top,
                textRect.right, textRect.bottom);
    }

    /**
     * Positions are relative to this view, since child.layout takes parent coordinates; the text
     * starts spacing pixels below the RecyclerView's measured bottom.
     */
    private void layoutChildren() {
        recyclerRect.left = marginLeft;
        recyclerRect.top = marginTop;
        recyclerRect.right = recyclerRect.left + recyclerWidth;
        recyclerRect.bottom = recyclerRect.top + recyclerHeight;

        textRect.left = marginLeft;
        textRect.top = recyclerRect.bottom + spacing;
        textRect.right = textRect.left + textWidth;
        textRect.bottom = textRect.top + textHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        computeMargins();

        // The RecyclerView may use at most the height left after the top margin, the gap and the
        // text row. For a 208 px tall layout on a 1080 px display that is 208 - 28 - 19 - 24 = 137
        // px. Math.max turns a too-small space into 0 rather than a negative size.
        recyclerView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - marginLeft), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - marginTop - spacing
                        - 24 * screenHeight / 1080), MeasureSpec.AT_MOST));
        recyclerWidth = recyclerView.getMeasuredWidth();
        recyclerHeight = recyclerView.getMeasuredHeight();

        textView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - marginLeft), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(24 * screenHeight / 1080, MeasureSpec.EXACTLY));
        textWidth = textView.getMeasuredWidth();
        textHeight = textView.getMeasuredHeight();

        // Reports exactly the sizes from the parent's specs, whatever the children measured.
        setMeasuredDimension(width, height);
    }

    private void computeMargins() {
        marginLeft = 62 * screenWidth / 1920;
        marginTop = 28 * screenHeight / 1080;
        spacing = 19 * screenHeight / 1080;
    }
}
