/*
 * Shows a list of HomeBanner.Banners as an endlessly swipeable image carousel with one dot per
 * banner, which moves to the next page every 5000 ms. setData stores the list, builds the dots,
 * starts the timer and refreshes BannerPagerAdapter. The adapter reports Integer.MAX_VALUE pages
 * and maps each position onto a banner by modulo, and onPageSelected uses the same modulo to mark
 * the matching dot. The view stays GONE until setData gets a non-empty list, and detaching it
 * drops all pending messages, so sliding stops until setData runs again.
 */
package com.sysato.community.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.sysato.community.layout.HomePagerSwitcher;
import com.sysato.community.models.HomeBanner;

import app.image.ImageLoader;
import app.image.DefaultDisplayer;
import app.melsano.MelsaNo;

import java.lang.ref.WeakReference;
import java.util.List;

public class HomeBannerView extends RelativeLayout implements ViewPager.OnPageChangeListener {
    /**
     * Field initializers run after the RelativeLayout constructor, so getContext() already returns
     * the passed context here.
     */
    private HomePagerSwitcher layout = new HomePagerSwitcher(getContext());
    private ViewPager viewPager;
    /**
     * Bound to the looper of the thread that constructs the view; it holds the view only through a
     * weak reference.
     */
    private BannerHandler handler = new BannerHandler(this);

    LinearLayout indicatorContainer;
    private List<HomeBanner.Banners> banners;
    private BannerPagerAdapter adapter;

    public HomeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(layout);
        viewPager = layout.homePager;
        viewPager.setSoundEffectsEnabled(false);
        indicatorContainer = layout.spotContainer;
        adapter = new BannerPagerAdapter();
        viewPager.setAdapter(adapter);

        // Replaces the pager's own scroller, so every page change scrolls over the fixed duration
        // ViewPagerScroller uses.
        ViewPagerScroller scroller = new ViewPagerScroller(getContext());
        scroller.attachToPager(viewPager);

        viewPager.addOnPageChangeListener(this);
        setVisibility(View.GONE);
    }

    private void initIndicators() {
        // Rebuilds the dots from scratch so their count matches the current banners, and repeated
        // setData calls do not stack old dots.
        indicatorContainer.removeAllViews();
        for (int i = 0; i < banners.size(); i++) {
            ImageView v = (ImageView) LayoutInflater.from(getContext())
                    .inflate(R.layout.community_ic_radio_mark, null);
            indicatorContainer.addView(v, i);
        }
        View child = indicatorContainer.getChildAt(0);
        if (child != null) {
            child.setSelected(true);
        }
        layout.invalidateMeasure();

        // Removing any queued slide before posting keeps a single timer running even when setData
        // is called repeatedly.
        handler.removeMessages(BannerHandler.WHAT_AUTO_SLIDE);
        handler.sendEmptyMessageDelayed(BannerHandler.WHAT_AUTO_SLIDE, 5000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            // A null token clears every message, including the self-reposting slide, so no slide
            // runs on a detached view.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        int count = indicatorContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = indicatorContainer.getChildAt(i);
            v.setSelected(false);
        }

        // Maps the virtual page to its dot; e.g. with 3 banners, page 7 gives 7 % 3 = 1, the
        // second dot.
        View v = indicatorContainer.getChildAt(position % banners.size());
        if (v != null) {
            v.setSelected(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setData(List<HomeBanner.Banners> data) {
        // Null or empty input is ignored, leaving the earlier list, dots and visibility as they
        // were.
        if (data == null || data.size() == 0) {
            return;
        }
        banners = data;
        setVisibility(View.VISIBLE);
        initIndicators();
        adapter.notifyDataSetChanged();
    }

    private static class BannerHandler extends Handler {
        static final int WHAT_AUTO_SLIDE = 9;
        WeakReference<HomeBannerView> viewRef;

        BannerHandler(HomeBannerView view) {
            viewRef = new WeakReference<HomeBannerView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HomeBannerView v = viewRef.get();
            if (v == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_AUTO_SLIDE:
                    // Moves one page right; with getCount at Integer.MAX_VALUE this runs past the
                    // last banner and wraps to the first through the modulo.
                    v.viewPager.arrowScroll(View.FOCUS_RIGHT);
                    // Re-posting from inside the handler keeps the carousel cycling until the
                    // messages are removed.
                    v.handler.sendEmptyMessageDelayed(WHAT_AUTO_SLIDE, 5000);
                    break;
            }
        }
    }

    private class BannerPagerAdapter extends PagerAdapter {

        private OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the banner set in instantiateItem, so a click passes that banner's
                // url to MelsaNo.openString.
                HomeBanner.Banners b = (HomeBanner.Banners) v.getTag();
                MelsaNo.openString(getContext(), b.url);
            }
        };

        @Override
        public int getCount() {
            // A practically endless count lets the user and the timer keep going right, while
            // instantiateItem folds each position back onto a real banner.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView v = new ImageView(getContext());
            int realPosition = position % realCount();
            HomeBanner.Banners b = banners.get(realPosition);
            ImageLoader.displayWithHandler(b.imageUrl,
                    DefaultDisplayer.getInstance(), v,
                    R.drawable.icon_post_default);
            v.setTag(b);
            v.setOnClickListener(clickListener);
            container.addView(v);
            return v;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every live page, so the
            // pages show the new list after setData.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        private int realCount() {
            return banners == null ? 0 : banners.size();
        }
    }
}
