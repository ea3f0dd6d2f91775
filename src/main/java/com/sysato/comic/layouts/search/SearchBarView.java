/*
 * Lays out a full-width search bar with a text field on the left and a button on the right.
 * onMeasure sizes both children once from the screen width and a drawable's height and fills the
 * two Rects. onLayout then places the children at those Rects. The button's label switches between
 * a search label and a cancel label. Callers reach the field and button through the getters to
 * attach their own listeners.
 */
package com.sysato.comic.layouts.search;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysato.comic.R;
import com.sysato.comic.layouts.BaseLayoutView;

public class SearchBarView extends BaseLayoutView {

    private SearchEditText searchEdit;
    private TextView searchBtn;

    private Rect editRect;
    private Rect btnRect;

    private DisplayMetrics displayMetrics;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private int btnPaddingLeft;
    private int titlePadding;

    private int editWidth;
    private int editHeight;
    private int btnWidth;
    private int btnHeight;

    public SearchBarView(Context context) {
        this(context, null);
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void readDimens(Context context) {
        paddingLeft = (int) context.getResources().getDimension(R.dimen.search_bar_padding_left);
        paddingRight = (int) context.getResources().getDimension(R.dimen.search_bar_padding_right);
        paddingBottom = (int) context.getResources().getDimension(R.dimen.search_bar_padding_bottom);
        btnPaddingLeft = (int) context.getResources().getDimension(R.dimen.search_btn_padding_left);
        titlePadding = (int) context.getResources().getDimension(R.dimen.category_type_title_padding);
        paddingTop = (int) context.getResources().getDimension(R.dimen.search_bar_padding_top);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_search_bar_view, this);
        searchEdit = (SearchEditText) findViewById(R.id.search_bar_text_view);
        searchBtn = (TextView) findViewById(R.id.search_btn_view);
        setBackgroundResource(R.drawable.search_bar_bg);
    }

    @Override
    public void initDisplay(Context context) {
        // The display metrics are read here so that onMeasure can take the screen width instead of
        // the width measure spec.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public void initRects(Context context) {
        btnRect = new Rect();
        editRect = new Rect();
    }

    /**
     * Returns the inherited height, which stays 0 until the first measure.
     */
    public final int getSearchBarHeight() {
        return height;
    }

    public final TextView getSearchBtn() {
        return searchBtn;
    }

    public final SearchEditText getSearchEdit() {
        return searchEdit;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(searchEdit, editRect);
        layoutView(searchBtn, btnRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Order matters: sizes need the height, and the edit rect's right edge is copied from the
        // button rect's left edge, so the button rect must be laid out first.
        if (width == 0 || height == 0) {
            width = displayMetrics.widthPixels;
            measureHeight();
            computeEditSize();
            computeBtnSize();
            layoutBtnRect();
            layoutEditRect();
        }
        measureView(searchEdit, editWidth, editHeight);
        measureView(searchBtn, btnWidth, btnHeight);
        setMeasuredDimension(width, height);
    }

    public final void setSearchBtnClick(View.OnClickListener listener) {
        searchBtn.setOnClickListener(listener);
    }

    /**
     * Empty or null text shows the search label, and any other text shows the cancel label; the
     * passed text itself is never displayed.
     */
    public final void setSearchBtnText(String text) {
        if (TextUtils.isEmpty(text)) {
            searchBtn.setText(R.string.search_btn_text);
        }else {
            searchBtn.setText(R.string.search_cancel_btn_text);
        }
    }

    private void measureHeight() {
        // Bar height is the drawable's intrinsic height plus title padding above and below plus 3;
        // e.g. 60 + 2 * 10 + 3 = 83.
        height = getResources().getDrawable(R.drawable.category_type_select_bg).getIntrinsicHeight();
        height += (titlePadding << 1) + 3;
    }

    private void computeEditSize() {
        // The field gets four fifths of the width after the left padding; e.g. width 1080 and
        // paddingLeft 30 give 1050 * 4 / 5 = 840.
        editWidth = (width - paddingLeft) * 4 / 5;
        // Removes the extra 3 added in measureHeight and paddingTop on both sides; e.g. 83 - 3 -
        // 16 = 64.
        editHeight = height - 3 - (paddingTop << 1);
    }

    private void computeBtnSize() {
        // The button takes the rest, e.g. 1080 - 840 - 30 = 210, so field and button together fill
        // the width with no gap.
        btnWidth = width - editWidth - paddingLeft;
        btnHeight = editHeight;
    }

    private void layoutEditRect() {
        editRect.left = paddingLeft;
        editRect.right = btnRect.left;
        editRect.top = paddingTop;
        editRect.bottom = editRect.top + editHeight;
    }

    private void layoutBtnRect() {
        // The button is anchored to the right edge; with the example numbers it spans 870-1080 and
        // the field spans 30-870.
        btnRect.right = width;
        btnRect.left = btnRect.right - btnWidth;
        btnRect.top = paddingTop;
        btnRect.bottom = btnRect.top + btnHeight;
    }
}
