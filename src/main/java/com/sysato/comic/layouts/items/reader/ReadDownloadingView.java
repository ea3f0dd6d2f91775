/*
 * Placeholder page that shows a single tips text view stretched over a full-screen area. Its size
 * is fixed on the first measure pass: the width comes from the measure spec, the height from the
 * display's pixel height. Both are kept for every later pass.
 */
package com.sysato.comic.layouts.items.reader;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class ReadDownloadingView extends BaseLayout {
    private Rect bounds;

    private TextView tipsView;

    private int savedWidth;
    private int savedHeight;

    /**
     * Constructor for layout
     *
     * @param context
     * @param attrs
     */
    public ReadDownloadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadDownloadingView(Context context) {
        this(context, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.BaseLayout#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutView(tipsView, bounds);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs only while either size is still 0. After the first pass both are nonzero, so later
        // spec changes leave the size unchanged.
        if (screenWidth == 0 || viewHeight == 0) {
            screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The height ignores the measure spec and uses the display height, for example 1920 on
            // a 1080 by 1920 display, even inside a shorter parent.
            viewHeight = getResources().getDisplayMetrics().heightPixels;

            savedWidth = screenWidth;
            savedHeight = viewHeight;

            bounds.left = 0;
            bounds.right = savedWidth;
            bounds.top = 0;
            bounds.bottom = savedHeight;
        }

        // The tips view is measured to the whole saved area, matching the bounds it is laid out
        // in.
        measureView(tipsView, savedWidth, savedHeight);

        setMeasuredDimension(screenWidth, viewHeight);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.BaseLayout#initRects(Context)
     */
    @Override
    public void initRects(Context context) {
        bounds = new Rect();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.BaseLayout#initAttributes(Context)
     */
    @Override
    public void initAttributes(Context context) {
        // Sets viewHeight from the display height, the same value onMeasure uses.
        viewHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.BaseLayout#initViews(Context)
     */
    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.read_donwloading_view, this);
        tipsView = (TextView) findViewById(R.id.downloading_tips_tv);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sysato.comic.layouts.BaseLayout#initListeners(Context)
     */
    @Override
    public void initListeners(Context context) {

    }
}
