/*
 * Lays out a search bar with a text field on the left, an image on the right, and a count badge
 * over the image's top-right corner. onMeasure computes the field and image rects once. It
 * recomputes the badge rect on every pass because the badge text can change. onLayout places all
 * three children at their rects. setHint shows or hides the badge from a count, and
 * setSearchEditFocus stops the field from taking focus by touch.
 */
package com.sysato.comic.layouts.search;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.comic.R;
import com.sysato.comic.layouts.BaseLayoutView;
import com.sysato.comic.models.trend.TidingCount;

public class SquareSearchBarView extends BaseLayoutView {

    private SearchEditText searchEdit;
    private ImageView trendView;
    private TextView countView;

    private Rect editRect;
    private Rect trendRect;
    private Rect countRect;

    private int titlePadding;
    private int paddingLeft;
    private int paddingTop;

    private int editWidth;
    private int editHeight;
    private int trendWidth;
    private int trendHeight;
    private int countWidth;
    private int countHeight;

    public SquareSearchBarView(Context context) {
        this(context, null);
    }

    public SquareSearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void readDimens(Context context) {
        titlePadding = (int) context.getResources().getDimension(R.dimen.category_type_title_padding);
        paddingLeft = (int) context.getResources().getDimension(R.dimen.search_bar_padding_left);
        paddingTop = (int) context.getResources().getDimension(R.dimen.search_bar_padding_top);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_square_search_bar_view, this);
        searchEdit = (SearchEditText) findViewById(R.id.search_bar_text_view);
        trendView = (ImageView) findViewById(R.id.trends_image_view);
        countView = (TextView) findViewById(R.id.trend_count_view);
        setBackgroundColor(getResources().getColor(R.color.manka_green));
    }

    @Override
    public void initDisplay(Context context) {

    }

    @Override
    public void initRects(Context context) {
        editRect = new Rect();
        trendRect = new Rect();
        countRect = new Rect();
    }

    /**
     * Hides the badge whatever the count; a later setHint with a positive count shows it again.
     */
    public void hideCount() {
        countView.setVisibility(View.GONE);
    }

    public SearchEditText getSearchEditView() {
        return searchEdit;
    }

    public ImageView getTrendView() {
        return trendView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(searchEdit, editRect);
        layoutView(trendView, trendRect);
        layoutView(countView, countRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureTrend must run before computeEditSize, which subtracts trendWidth, and both must
        // run before the rects are laid out.
        if (width == 0 || height == 0) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            // Uses the same height rule as SearchBarView: drawable height plus title padding on
            // both sides plus 3.
            height = getResources().getDrawable(R.drawable.category_type_select_bg).getIntrinsicHeight();
            height += (titlePadding << 1) + 3;
            measureTrend();
            computeEditSize();
            layoutEditRect();
            layoutTrendRect();
        }
        // The badge is measured at its natural size on each pass so that a new count string gets a
        // fitting rect.
        measureView(countView);
        countWidth = countView.getMeasuredWidth();
        countHeight = countView.getMeasuredHeight();
        // The badge overhangs the image's top-right corner by a quarter of its width to the right
        // and half its height above. For example, a 40x30 badge with an image rect whose right is
        // 1050 and top is 20 spans 1020-1060 across and 5-35 down.
        countRect.right = trendRect.right + countWidth / 4;
        countRect.left = countRect.right - countWidth;
        countRect.top = trendRect.top - (countHeight >> 1);
        countRect.bottom = countRect.top + countHeight;
        measureView(searchEdit, editWidth, editHeight);
        measureView(trendView, trendWidth, trendHeight);
        measureView(countView, countWidth, countHeight);
        setMeasuredDimension(width, height);
    }

    public void setHint(TidingCount tidingCount) {
        // Any positive count shows the badge with the number, and zero or a negative count hides
        // it; tidingCount must not be null.
        if (tidingCount.count > 0L) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(tidingCount.count));
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    public void setSearchEditFocus(boolean focus) {
        searchEdit.setFocusable(focus);
        // Touch focus is always off whatever the flag is, so a tap does not focus the field and is
        // handled as a click.
        searchEdit.setFocusableInTouchMode(false);
    }

    public void setSearchEditClickListener(OnClickListener listener) {
        searchEdit.setOnClickListener(listener);
    }


    private void computeEditSize() {
        // Three paddings are removed: left of the field, between field and image, and right of the
        // image. For example, 1080 - 90 - 60 = 930, so the field spans 30-960 and the image
        // 990-1050.
        editWidth = width - (paddingLeft * 3) - trendWidth;
        editHeight = height - 3 - (paddingTop << 1);
    }

    private void measureTrend() {
        measureView(trendView);
        trendWidth = trendView.getMeasuredWidth();
        trendHeight = trendView.getMeasuredHeight();
    }

    private void layoutEditRect() {
        editRect.left = paddingLeft;
        editRect.right = editRect.left + editWidth;
        editRect.top = paddingTop;
        editRect.bottom = editRect.top + editHeight;
    }

    private void layoutTrendRect() {
        trendRect.right = width - paddingLeft;
        trendRect.left = trendRect.right - trendWidth;
        // Centres the image vertically in the bar.
        trendRect.top = (height - trendHeight) >> 1;
        trendRect.bottom = trendRect.top + trendHeight;
    }
}
