/*
 * Shows three tabs in a ViewPager, each a TrendFragment that differs only by an integer "type"
 * argument, with tab titles taken from string resources. An int extra in the launching intent can
 * preselect a tab, and a PageObserver tied to the activity lifecycle is registered after the views
 * are set up.
 */
package com.sysato.comic.apps.trend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.google.android.material.tabs.TabLayout;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.apps.fragments.trends.TrendFragment;
import com.sysato.comic.page.lifecycle.PageObserver;

public class TrendActivity extends DarkTitleBarActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TrendPagerAdapter pagerAdapter;
    /**
     * Tab index requested by the launching intent; -1 means none, so the pager stays on its first
     * page.
     */
    private int which = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitleRes(R.string.my_trend);
        setContentView(R.layout.activity_trend_view);
        Intent intent = getIntent();
        if (null != intent) {
            // A missing extra also gives -1, so callers that pass nothing land on tab 0.
            which = intent.getIntExtra("intent_extra_first_param", -1);
        }
        initViews();
        PageObserver pageObserver = new PageObserver(TrendActivity.this,"24");
        getLifecycle().addObserver(pageObserver);
    }

    private void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.trend_tab_layout);
        viewPager = (ViewPager) findViewById(R.id.trend_view_pager);
        // With true, the TabLayout rebuilds its tabs from the adapter's getPageTitle whenever the
        // adapter changes, so setting the adapter just below still produces titled tabs.
        tabLayout.setupWithViewPager(viewPager, true);

        pagerAdapter = new TrendPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        viewPager.setAdapter(pagerAdapter);

        // Only non-negative values move the pager; for example an extra of 2 opens the third tab,
        // whose fragment gets type 11.
        if (which > -1) {
            viewPager.setCurrentItem(which);
        }
    }

    private static class TrendPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Application context passed in by initViews, used only to look up tab title strings.
         */
        private Context context;

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0, 1 and 2 must stay in step with getCount and with the type chosen in
            // getItem; any other position gets an empty title.
            switch (position) {
                case 0: return context.getResources().getString(R.string.trend_review_text);
                case 1: return context.getResources().getString(R.string.trend_like_text);
                case 2: return context.getResources().getString(R.string.trend_post_text);
                default: return "";
            }
        }

        private TrendPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh fragment is made on each call: position 0 gets type 13, position 1 gets 12
            // and position 2 gets 11.
            Fragment fragment = new TrendFragment();
            Bundle args = new Bundle(1);
            switch (position) {
                case 0: args.putInt("type", 13); break;
                case 1: args.putInt("type", 12); break;
                case 2: args.putInt("type", 11); break;
                // An out-of-range position returns null with no arguments set; a getCount of 3
                // keeps the pager from asking for one.
                default: fragment = null; break;
            }

            if(null != fragment) {
                fragment.setArguments(args);
            }

            return fragment;
        }
    }
}
