/*
 * A one-row banner on the short_cut_bg background: a tip label on the left, content text set
 * through setHistory in the middle, and a close icon on the right. onMeasure computes the sizes
 * and rectangles once and caches them while screenWidth and viewHeight are non-zero; onLayout
 * places children at those rectangles. The height is the tip's height plus padding above and
 * below. contentView and closeView are public so callers can reach them directly.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;

public class HomeShortCutView extends BaseLayout {

    public TextView contentView;

    private TextView tipView;
    public ImageView closeView;

    private Rect tipRect;
    private Rect contentRect;
    private Rect closeRect;

    private int tipWidth;
    private int tipHeight;

    private int contentWidth;
    private int contentHeight;

    private int closeWidth;
    private int closeHeight;

    private int padding;

    public HomeShortCutView(Context context,AttributeSet attrs){
        super(context, attrs);
        setBackgroundResource(R.drawable.short_cut_bg);
    }

    @Override
    public void initAttributes(Context context) {

    }

    @Override
    public void initListeners(Context context) {
        Resources res = context.getResources();
        padding = (int) res.getDimension(R.dimen.padding_middle);
    }

    @Override
    public void initRects(Context context) {
        tipRect = new Rect();
        contentRect = new Rect();
        closeRect = new Rect();
    }

    @Override
    public void initViews(Context context) {

        LayoutInflater.from(context).inflate(R.layout.activity_home_short_cut_view,this);

        tipView = (TextView) findViewById(R.id.short_cut_tip_view);
        contentView = (TextView) findViewById(R.id.short_cut_content_view);
        closeView = (ImageView) findViewById(R.id.short_cut_close_view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        layoutView(tipView,tipRect);
        layoutView(contentView,contentRect);
        layoutView(closeView,closeRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if( screenWidth == 0 ||viewHeight == 0){

            screenWidth = MeasureSpec.getSize(widthMeasureSpec);

            measureUnspecified(closeView);
            closeWidth = closeView.getMeasuredWidth();
            closeHeight = closeView.getMeasuredHeight();

            measureUnspecified(tipView);
            tipWidth = tipView.getMeasuredWidth();
            tipHeight = tipView.getMeasuredHeight();

            // Tip height plus padding top and bottom, e.g. 40 + 2 × 16 = 72.
            viewHeight = (padding << 1 ) + tipHeight;

            // Subtracts four paddings (left of the tip, tip to content, content to close, right of
            // close) plus the close and tip widths. For example, 1080 − 64 − 120 − 48 = 848.
            contentWidth = screenWidth - ( padding << 2 )  - closeWidth - tipWidth;

            // The content's natural height is used for measuring, but its rectangle shares the
            // tip's top and bottom.
            measureUnspecified(contentView);
            contentHeight = contentView.getMeasuredHeight();

            tipRect.left = padding;
            tipRect.right = tipRect.left + tipWidth;
            tipRect.top = padding;
            tipRect.bottom = tipRect.top + tipHeight;

            contentRect.left = tipRect.right + padding;
            contentRect.right = contentRect.left + contentWidth;
            contentRect.top = padding;
            contentRect.bottom = tipRect.bottom;

            closeRect.right = screenWidth - padding;
            closeRect.left = closeRect.right - closeWidth;
            // Centres the close icon vertically, e.g. (72 − 48) / 2 = 12.
            closeRect.top = (viewHeight - closeHeight) >> 1;
            closeRect.bottom = closeRect.top + closeHeight;

        }

        // Children are re-measured on every pass with the cached sizes.
        measureView(tipView,tipWidth,tipHeight);
        measureView(contentView,contentWidth,contentHeight);
        measureView(closeView,closeWidth,closeHeight);

        setMeasuredDimension(screenWidth, viewHeight);
    }

    /**
     * Changes only the text: the content width stays fixed from the first measure, so longer text
     * must fit within that width.
     */
    public void setHistory(String text){
        contentView.setText(text);
    }
}
