/*
 * Lays out a full-width ViewPager at a fixed 13:32 height-to-width ratio, with a container of
 * spots centred horizontally and laid over the pager's bottom edge. The BaseLayout hooks split the
 * work: setupViews allocates the rects, measureContent computes the sizes, and layoutContent turns
 * those sizes into rects. onMeasure and onLayout then apply the stored sizes and rects, so both
 * depend on the hooks having run first.
 */
package com.sysato.community.layout;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.sysato.community.view.BaseLayout;

public class HomePagerSwitcher extends BaseLayout {

    public LinearLayout spotContainer;
    public ViewPager homePager;
    private int pagerWidth;
    private int pagerHeight;
    private int spacing;
    private int spotHeight;
    private int spotWidth;
    private Rect pagerRect;
    private Rect spotRect;
    private int totalHeight;

    public HomePagerSwitcher(Context context) {
        super(context);
        View.inflate(context, R.layout.community_item_layout_homepager_switcher, this);
        homePager = (ViewPager) findViewById(R.id.homepage_switcher);
        spotContainer = (LinearLayout) findViewById(R.id.spot_container);
    }

    @Override
    public void setupViews() {
        pagerRect = new Rect();
        spotRect = new Rect();
    }

    @Override
    public void layoutContent(boolean changed, int l, int t, int r, int b) {
        int pagerLeftStep = 0;
        int pagerTopStep = 0;

        pagerRect.left = pagerLeftStep;
        pagerRect.right = pagerLeftStep + pagerWidth;
        pagerRect.top = pagerTopStep;
        pagerRect.bottom = pagerTopStep + pagerHeight;

        // The spots are centred in the measured width and sit one spacing above the bottom edge.
        spotRect.left = (measuredWidth - spotWidth) / 2;
        spotRect.right = spotRect.left + spotWidth;
        // totalHeight equals the pager height, so the spots overlap the pager rather than sitting
        // below it.
        spotRect.bottom = totalHeight - spacing;
        spotRect.top = spotRect.bottom - spotHeight;
    }

    @Override
    public void measureContent() {
        spacing = paddingMiddle;

        pagerWidth = measuredWidth;
        // Integer division truncates: a width of 1080 gives 1080 * 13 / 32 = 438.75, so the height
        // is 438.
        pagerHeight = pagerWidth * 13 / 32;

        // Measures the spots at their natural size, capped at the full width and with no height
        // limit, before their centred position is computed.
        spotContainer.measure(MeasureSpec.makeMeasureSpec(measuredWidth,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(-1,MeasureSpec.UNSPECIFIED));
        spotWidth = spotContainer.getMeasuredWidth();
        spotHeight = spotContainer.getMeasuredHeight();

        totalHeight = pagerHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        homePager.layout(pagerRect.left,pagerRect.top,pagerRect.right,pagerRect.bottom);
        spotContainer.layout(spotRect.left,spotRect.top,spotRect.right,spotRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        homePager.measure(MeasureSpec.makeMeasureSpec(pagerWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(pagerHeight,MeasureSpec.EXACTLY));
        spotContainer.measure(MeasureSpec.makeMeasureSpec(spotWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(spotHeight,MeasureSpec.EXACTLY));
        // The view's own height is the pager height alone, because the spots take no extra space.
        setMeasuredDimension(measuredWidth,totalHeight);
    }
}
