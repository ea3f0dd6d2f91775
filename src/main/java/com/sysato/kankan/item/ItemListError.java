/*
 * Clickable list row that shows one text from community_list_error_item, with a borderless
 * selectable foreground from the theme. measureContent measures the text at the full row width
 * with free height and adds paddingXXXLarge above and below. layoutContent turns that into a
 * full-width rectangle below the top padding. onMeasure then fixes the text to that size and
 * reports the padded total as the row height.
 */
package com.sysato.kankan.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.community.view.BaseLayout;

public class ItemListError extends BaseLayout {
    private int verticalPadding;
    private Rect contentRect;
    public TextView textView;

    public ItemListError(Context context, AttributeSet attr) {
        super(context, attr);
        LayoutInflater.from(context).inflate(R.layout.community_list_error_item, this);
        textView = findViewById(R.id.text);

        // The theme's selectableItemBackgroundBorderless drawable becomes the touch-feedback
        // foreground, and the TypedArray is recycled right after its single read.
        TypedArray a = context.obtainStyledAttributes(new int[] { com.book.fiction.R.attr.selectableItemBackgroundBorderless});
        Drawable d  = a.getDrawable(0);
        a.recycle();
        setForeground(d);
        setClickable(true);
    }

    /**
     * Same setup as the attribute constructor, for creating the row in code.
     */
    public ItemListError(Context context){
        super(context);
        LayoutInflater.from(context).inflate(R.layout.community_list_error_item, this);
        textView = findViewById(R.id.text);

        TypedArray a = context.obtainStyledAttributes(new int[] { com.book.fiction.R.attr.selectableItemBackgroundBorderless});
        Drawable d  = a.getDrawable(0);
        a.recycle();
        setForeground(d);
        setClickable(true);
    }


    private int textHeight;
    private int contentWidth;
    private int totalHeight;

    @Override
    public void setupViews() {
        contentRect = new Rect();
    }

    @Override
    public void setupLayout() {
    }

    @Override
    public void setupContext(Context context) {

    }

    @Override
    public void layoutContent(boolean changed, int l, int t, int r, int b) {
        int left = 0;
            /* 内容宽度 */
        contentRect.left = left;
        // contentRect is created in setupViews, which must have run before this.
        contentRect.right = contentRect.left + contentWidth;

        int topPadding = verticalPadding;
        contentRect.top = topPadding;
        contentRect.bottom = contentRect.top + textHeight;
    }

    @Override
    public void measureContent() {
        verticalPadding = paddingXXXLarge;
        contentWidth = measuredWidth;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);

        textView.measure(childWidthSpec, childHeightSpec);

        // e.g. a 40 px text with 48 px paddingXXXLarge gives a 136 px row, with the text spanning
        // y 48 to 88.
        textHeight = textView.getMeasuredHeight();

        //添加高度
        totalHeight = textHeight + verticalPadding * 2;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        textView.layout(contentRect.left, contentRect.top,
                contentRect.right, contentRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-measures the text exactly to the sizes stored by measureContent, and the row height
        // ignores heightMeasureSpec.
        textView.measure(MeasureSpec.makeMeasureSpec(
                contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                textHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(measuredWidth,totalHeight); //通过布局得到的这个view的高度
    }

}
