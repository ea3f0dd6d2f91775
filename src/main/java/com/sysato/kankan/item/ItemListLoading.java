/*
 * Clickable list row that centres a LoadingCircleView from community_list_loading_item, with a
 * borderless selectable foreground from the theme. measureContent measures the spinner without
 * limits, uses its measured height as both sides of a square, and pads it with paddingXXXLarge
 * above and below. layoutContent centres that square in both directions. onMeasure fixes the
 * spinner to that size and reports the padded total as the row height.
 */
package com.sysato.kankan.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.book.fiction.R;
import com.sysato.community.view.LoadingCircleView;
import com.sysato.community.view.BaseLayout;

public class ItemListLoading extends BaseLayout {
    private int verticalPadding;
    private Rect contentRect;
    public LoadingCircleView loadingView;

    public ItemListLoading(Context context) {
        // Delegates with null attributes so both constructors share one setup.
        this(context, null);
    }

    public ItemListLoading(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.community_list_loading_item, this);
        loadingView = findViewById(R.id.item_loading);

        TypedArray a = context.obtainStyledAttributes(new int[] { com.book.fiction.R.attr.selectableItemBackgroundBorderless});
        Drawable d  = a.getDrawable(0);
        a.recycle();
        setForeground(d);
        setClickable(true);
    }

    private int loadingSize;
    private int contentHeight;
    private int totalHeight;

    @Override
    public void setupViews() {
        contentRect = new Rect();
    }

    @Override
    public void layoutContent(boolean changed, int l, int t, int r, int b) {
            /* 内容宽度 */
        contentRect.left = (measuredWidth-loadingSize)/2;
        // Together with the left edge this centres the square horizontally; e.g. width 1080 and a
        // 48 px spinner give x 516 to 564.
        contentRect.right = contentRect.left + loadingSize;

        // Because totalHeight is contentHeight plus twice verticalPadding, this equals
        // verticalPadding; e.g. a 48 px spinner with 32 px padding gives a 112 px row and y 32 to
        // 80.
        int topPadding = (totalHeight-contentHeight)/2;
        contentRect.top = topPadding;
        contentRect.bottom = contentRect.top + contentHeight;
    }

    @Override
    public void measureContent() {
        verticalPadding = paddingXXXLarge;
        loadingView.measure(
                MeasureSpec
                        .makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT,
                                MeasureSpec.UNSPECIFIED),
                MeasureSpec
                        .makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT,
                                MeasureSpec.UNSPECIFIED));

        // The measured height is used for both sides, so the spinner is laid out square whatever
        // width it measured.
        loadingSize = loadingView.getMeasuredHeight();
        contentHeight = loadingView.getMeasuredHeight();
        //添加高度
        totalHeight = contentHeight + verticalPadding * 2;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        loadingView.layout(contentRect.left, contentRect.top,
                contentRect.right, contentRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Locks the spinner to the square found in measureContent, and the row's height then
        // ignores heightMeasureSpec.
        loadingView.measure(MeasureSpec.makeMeasureSpec(
                loadingSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                contentHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(measuredWidth,totalHeight); //通过布局得到的这个view的高度
    }

}
