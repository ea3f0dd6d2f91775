/*
 * Lays out a selectable feedback option as an icon on the left and a label at the right edge, with
 * a fixed gap between them. The children come from an inflated layout, and the icon gets a
 * selector drawable so its look follows its state. onMeasure measures both children at their
 * natural size once, derives this view's own width and height from them and stores the child
 * rects. onLayout applies those rects unchanged.
 */
package com.sysato.comic.layouts.feedback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class FeedBackSelectView extends BaseLayout {
    private TextView selectText;
    private ImageView selectIcon;
    private int textPaddingLeft;
    private Rect textRect, iconRect;
    private int textWidth, textHeight, iconWidth, iconHeight;

    public FeedBackSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Centers the icon vertically in viewHeight, so viewHeight must be set first. For example, a
     * 30 px row and a 20 px icon give top 5 and bottom 25, and an icon taller than the text gets a
     * negative top.
     */
    private void layoutIconRect() {
        iconRect.left = 0;
        iconRect.right = iconWidth;
        iconRect.top = (viewHeight - iconHeight) >> 1;
        iconRect.bottom = iconRect.top + iconHeight;
    }

    /**
     * Measures the icon at its natural size, then measures it again at exactly that size.
     */
    private void measureIcon() {
        selectIcon.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        iconWidth = selectIcon.getMeasuredWidth();
        iconHeight = selectIcon.getMeasuredHeight();
        selectIcon.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Right-aligns the label at screenWidth, which onMeasure sets to icon plus gap plus text, so
     * the label starts at iconWidth + textPaddingLeft.
     */
    private void layoutTextRect() {
        textRect.right = screenWidth;
        textRect.left = textRect.right - textWidth;
        textRect.top = 0;
        textRect.bottom = textRect.top + textHeight;
    }

    private void measureText() {
        selectText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        textWidth = selectText.getMeasuredWidth();
        textHeight = selectText.getMeasuredHeight();
    }

    @Override
    public void initAttributes(Context context) {

    }

    @Override
    public void initListeners(Context context) {
        Resources resources = context.getResources();
        // Gap between the icon and the label, used only in the width sum in onMeasure.
        textPaddingLeft = (int) resources.getDimension(R.dimen.feed_back_submit_type_text_padding_left);
    }

    @Override
    public void initRects(Context context) {
        iconRect = new Rect();
        textRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_feed_back_submit_type_view, this);
        selectIcon = (ImageView) findViewById(R.id.feed_back_select_view);
        selectText = (TextView) findViewById(R.id.feed_back_select_text_view);

        setImageViewBackground(R.drawable.feed_back_type_selector, selectIcon);
    }

    public final TextView getSelectTextView() {
        return selectText;
    }

    public final ImageView getSelectView() {
        return selectIcon;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        selectText.layout(textRect.left, textRect.top, textRect.right, textRect.bottom);
        selectIcon.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);
   }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This runs only while either size is still zero, so the size is fixed on the first pass
        // and later text changes do not resize the view.
        if (screenWidth == 0 || viewHeight == 0) {
            measureText();
            selectText.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY));
            measureIcon();
            selectIcon.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
            // For example, icon 40, gap 10 and text 100 give a width of 150, with the label from
            // 50 to 150. The incoming measure spec is not used for the size.
            screenWidth = iconWidth + textPaddingLeft + textWidth;
            // The height follows the label only, and the icon is centered within it.
            viewHeight = textHeight;
            layoutTextRect();
            layoutIconRect();
        }
        setMeasuredDimension(screenWidth, viewHeight);
    }
}
