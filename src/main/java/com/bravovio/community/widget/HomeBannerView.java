/*
 * Shows a banner carousel that loops endlessly and advances on a timer. setData stores the list,
 * makes the view visible, rebuilds one indicator dot per banner and starts the handler tick. The
 * adapter reports Integer.MAX_VALUE pages and maps each position onto the list by modulo, so
 * scrolling right never reaches an end. Each tick scrolls one page right and posts the next tick,
 * page changes move the selected dot, and tapping a page opens that banner's clickUrl through
 * UrlOpener.
 */
package com.bravovio.community.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravovio.action.UrlOpener;
import com.bravovio.community.R;
import com.bravovio.community.layout.HomeBannerLayout;
import com.bravovio.community.models.HomeBanner;

import java.lang.ref.WeakReference;
import java.util.List;

public class HomeBannerView extends RelativeLayout implements ViewPager.OnPageChangeListener {

    /**
     * Null until setData receives a non-empty list; the adapter and onPageSelected index it by
     * modulo.
     */
    private List<HomeBanner.Banners> banners;

    /**
     * Holds this view only weakly; message code 9 is the auto-advance tick.
     */
    private BannerHandler handler = new BannerHandler(this);
    private BannerAdapter adapter;

    private HomeBannerLayout bannerLayout;

    private ViewPager viewPager;
    LinearLayout indicatorContainer;

    public HomeBannerView(Context context) {
        this(context, null);
    }

    public HomeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bannerLayout = new HomeBannerLayout(getContext());
        addView(bannerLayout);

        viewPager = bannerLayout.viewPager;
        viewPager.setSoundEffectsEnabled(false);
        indicatorContainer = bannerLayout.indicatorLayout;

        adapter = new BannerAdapter();
        viewPager.setAdapter(adapter);
        new ViewPagerScroller(getContext()).attachTo(viewPager);
        viewPager.addOnPageChangeListener(this);

        // Kept hidden until setData supplies at least one banner.
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            // Drops pending ticks so the pager stops advancing once detached; the loop restarts
            // only when setData runs setupIndicators again.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void setupIndicators() {
        // Rebuilds the dots from scratch, so repeated setData calls don't pile up extra
        // indicators.
        indicatorContainer.removeAllViews();
        for (int i = 0; i < banners.size(); i++) {
            ImageView imageView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.community_ic_radio_mark, null);
            indicatorContainer.addView(imageView, i);
        }

        // Marks the first dot at setup; after that, onPageSelected keeps the selection in step
        // with the pager.
        View child = indicatorContainer.getChildAt(0);
        if (child != null) {
            child.setSelected(true);
        }

        bannerLayout.refreshLayout();
        // Starts the 5-second auto-advance loop, replacing any tick already pending.
        handler.removeMessages(9);
        handler.sendEmptyMessageDelayed(9, 5000);

    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        // Clears every dot first so exactly one ends up selected.
        int count = indicatorContainer.getChildCount();
        for (int s = 0; s < count; s++) {
            indicatorContainer.getChildAt(s).setSelected(false);
        }

        // Maps the virtual page onto a real dot; with 3 banners, page 7 selects dot 7 % 3 = 1.
        ImageView child = (ImageView) indicatorContainer.getChildAt(i % banners.size());

        if (child != null) {
            child.setSelected(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public void setData(List<HomeBanner.Banners> data) {
        // Null or empty input is ignored, leaving the previous banners and visibility as they
        // were.
        if (data == null || data.size() == 0) {
            return;
        }

        banners = data;
        setVisibility(VISIBLE);
        setupIndicators();
        // Because getItemPosition returns POSITION_NONE, this recreates every live page with the
        // new data.
        adapter.notifyDataSetChanged();
    }

    // Advances the banner to the next page every 5 seconds
    private static class BannerHandler extends Handler {
        WeakReference<HomeBannerView> viewRef;

        BannerHandler(HomeBannerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HomeBannerView view = viewRef.get();
            // The view may already be garbage-collected; the message is then dropped and the loop
            // ends.
            if (view == null) {
                return;
            }
            switch (msg.what) {
                case 9:
                    // With an endless page count, moving right always has a next page.
                    view.viewPager.arrowScroll(View.FOCUS_RIGHT);
                    // Each tick schedules the next, so one pending message keeps the loop running.
                    view.handler.sendEmptyMessageDelayed(9, 5000);

                    break;
            }
        }
    }

    private class BannerAdapter extends PagerAdapter {

        private View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the banner set on this page in instantiateItem.
                HomeBanner.Banners b = (HomeBanner.Banners) v.getTag();
                UrlOpener.open(getContext(), b.clickUrl);
            }
        };

        private int getBannerCount() {
            return banners == null ? 0 : banners.size();
        }

        @Override
        public int getCount() {
            // An effectively endless page count; instantiateItem reduces each position to a real
            // banner.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(getContext());

            // Wraps the virtual position onto the list; with 4 banners, position 9 gives index 1.
            int realPos = position % getBannerCount();

            HomeBanner.Banners b = banners.get(realPos);
            com.bravovio.image.ImageLoader.loadImage(b.imageUrl, com.bravovio.image.ImageOptions.getDefault(), view, R.drawable.icon_post_default);

            view.setTag(b);
            view.setOnClickListener(clickListener);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces the pager to drop and recreate every page on notifyDataSetChanged, so new
            // banner data shows.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
