/*
 * Shows the user's favorites in three tabs on top of BaseTabActivity. onCreate sets the title
 * before the base setup, installs FavoritePagerAdapter with the click and tab-action listeners,
 * and starts FavoriteSync when an account is logged in. FavoritePagerAdapter creates each tab
 * fragment once, keeps it in fragments by position, and forwards selection and edit calls to it.
 * When syncing ends, onSyncFinished reloads each tab whose count is above zero.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.sysato.comic.R;
import com.sysato.comic.apps.fragments.FavoriteTabFragment;
import com.sysato.comic.apps.fragments.favorite.FavoriteFirstTabFragment;
import com.sysato.comic.apps.fragments.favorite.FavoriteSecondTabFragment;
import com.sysato.comic.apps.fragments.favorite.FavoriteThirdTabFragment;
import com.sysato.comic.logics.FavoriteSync;
import com.sysato.comic.models.AccountManager;

public class FavoriteActivity extends BaseTabActivity implements FavoriteSync.FavoriteSyncListener {

    @Override
    public void onSyncFinished(int type1Num, int type3Num, int type2Num) {
        if (type3Num > 0) {
            Fragment fragment = pagerAdapter.fragments.get(2);
            if (fragment != null) {
                ((FavoriteTabFragment)fragment).reload();
            }
        }
        if (type1Num > 0) {
            Fragment fragment = pagerAdapter.fragments.get(0);
            if (fragment != null) {
                ((FavoriteTabFragment)fragment).reload();
            }
        }

        if (type2Num > 0) {
            Fragment fragment = pagerAdapter.fragments.get(1);
            if (fragment != null) {
                ((FavoriteTabFragment)fragment).reload();
            }
        }

    }

    /**
     * Each fragment is created on first request, stored under its position and reused afterwards;
     * for a position without a fragment the query methods return 0 or false and the setters do
     * nothing.
     */
    private static class FavoritePagerAdapter extends BaseTabPagerAdapter {

        FavoritePagerAdapter(FragmentManager manager, Context context) {
            super(manager, context);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position outside 0 to 2 returns null. Every call, also for a cached fragment,
            // attaches the adapter's current click and tab-action listeners and an empty Bundle.
            FavoriteTabFragment fragment = null;
            switch (position) {
                case 0:
                    FavoriteFirstTabFragment mFavoriteFirstTabFragment = (FavoriteFirstTabFragment) fragments.get(position);
                    if (mFavoriteFirstTabFragment == null) {
                        mFavoriteFirstTabFragment = FavoriteFirstTabFragment.newInstance();
                        fragments.put(0, mFavoriteFirstTabFragment);
                    }
                    Bundle bundle = new Bundle(1);
                    mFavoriteFirstTabFragment.setOnClickListener(clickListener);
                    mFavoriteFirstTabFragment.setTabActionListener(tabActionListener);
                    mFavoriteFirstTabFragment.setArguments(bundle);
                    fragment = mFavoriteFirstTabFragment;
                    break;
                case 1:
                    FavoriteSecondTabFragment mFavoriteSecondTabFragment = (FavoriteSecondTabFragment) fragments.get(position);
                    if (mFavoriteSecondTabFragment == null) {
                        mFavoriteSecondTabFragment = FavoriteSecondTabFragment.newInstance();
                        fragments.put(1, mFavoriteSecondTabFragment);
                    }
                    bundle = new Bundle(1);
                    mFavoriteSecondTabFragment.setArguments(bundle);
                    mFavoriteSecondTabFragment.setOnClickListener(clickListener);
                    mFavoriteSecondTabFragment.setTabActionListener(tabActionListener);
                    fragment = mFavoriteSecondTabFragment;
                    break;
                case 2:
                    FavoriteThirdTabFragment mFavoriteThirdTabFragment = (FavoriteThirdTabFragment) fragments.get(position);
                    if (mFavoriteThirdTabFragment == null) {
                        mFavoriteThirdTabFragment = FavoriteThirdTabFragment.newInstance();
                        fragments.put(2, mFavoriteThirdTabFragment);
                    }
                    bundle = new Bundle(1);
                    mFavoriteThirdTabFragment.setArguments(bundle);
                    mFavoriteThirdTabFragment.setOnClickListener(clickListener);
                    mFavoriteThirdTabFragment.setTabActionListener(tabActionListener);
                    fragment = mFavoriteThirdTabFragment;
                    break;
            }
            return fragment;
        }

        @Override
        void selectTab(int selectIndex) {
            // Tells the fragment at selectIndex it was selected, passing the index; nothing
            // happens if that tab was never built.
            Fragment fragment = fragments.get(selectIndex);
            if (fragment != null) {
                ((FavoriteTabFragment)fragment).onTabSelected(selectIndex);
            }
        }

        @Override
        void setSelected(int index, boolean isSelected) {
            Fragment fragment = fragments.get(index);
            if (fragment != null) {
                ((FavoriteTabFragment)fragment).setSelected(isSelected);
            }
        }

        @Override
        int getSelectedCount(int index) {
            int selectedCount = 0;
            Fragment fragment = fragments.get(index);
            if (fragment != null) {
                selectedCount = ((FavoriteTabFragment)fragment).getSelectedCount();
            }

            return selectedCount;
        }

        @Override
        void setSelectedAll(int index, boolean isSelectedAll) {
            Fragment fragment = fragments.get(index);
            if (fragment != null) {
                ((FavoriteTabFragment)fragment).setSelectedAll(isSelectedAll);
            }
        }

        @Override
        void setOnClickListener(View.OnClickListener onClickListener) {
            // Holds the listener that getItem hands to each fragment, so it must be set before the
            // pager first asks for pages.
            this.clickListener = onClickListener;
        }

        @Override
        void setTabActionListener(TabActionListener listener) {
            this.tabActionListener = listener;
        }

        @Override
        boolean isAllSelected(int position) {
            boolean selectStateIsAll = false;
            Fragment fragment = fragments.get(position);
            if (fragment != null) {
                selectStateIsAll = ((FavoriteTabFragment)fragment).isAllSelected();
            }

            return selectStateIsAll;
        }

        @Override
        boolean isEditable(int position) {
            boolean selectStateIsAll = false;
            Fragment fragment = fragments.get(position);
            if (fragment != null) {
                selectStateIsAll = ((FavoriteTabFragment)fragment).isEditable();
            }

            return selectStateIsAll;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleResource(R.string.person_favorite_text);
        super.onCreate(savedInstanceState);

        // Listeners go to the adapter before setAdapter, so the fragments built by the first
        // getItem calls receive them.
        pagerAdapter = new FavoritePagerAdapter(getSupportFragmentManager(), getApplicationContext());
        pagerAdapter.setOnClickListener(clickListener);
        pagerAdapter.setTabActionListener(tabActionListener);
        viewPager.setAdapter(pagerAdapter);
        // With three pages and a limit of 3, no page is destroyed after creation, so all three
        // stay attached while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);

        // Sync runs only for a logged-in account. The message appears only when no sync is already
        // running, but sync is called either way and reports back through onSyncFinished on this
        // listener.
        if (AccountManager.isLoggedIn()) {
            if (!FavoriteSync.isSyncing()) {
                showMessage(FavoriteActivity.this, R.string.sycn_cloud_favorite);
            }
            FavoriteSync.sync(this);
        }
    }

}
