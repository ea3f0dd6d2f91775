/*
 * Shows three history pages in a tabbed pager, each page a FavoriteTabFragment subtype created
 * lazily and kept in the base adapter's fragments cache keyed by position. The tab bar's edit and
 * selection queries reach a page only through that cache, so a page not yet created reads as not
 * editing, not all selected and with zero selected. Activity results go to the fragment on the
 * current page before the base handler runs. The adapter is built after the base onCreate, because
 * it is attached to the inherited viewPager.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.sysato.comic.R;
import com.sysato.comic.apps.fragments.FavoriteTabFragment;
import com.sysato.comic.apps.fragments.history.FirstHistoryFragment;
import com.sysato.comic.apps.fragments.history.SecondHistoryFragment;
import com.sysato.comic.apps.fragments.history.ThirdHistoryFragment;

public class HistoryActivity extends BaseTabActivity {
    /**
     * Every per-position operation in this adapter looks the page up in the inherited fragments
     * cache and does nothing, or returns a default, when no page is stored there.
     */
    private static class HistoryPagerAdapter extends BaseTabPagerAdapter{

        HistoryPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager, context);
        }
        @Override
        public Fragment getItem(int position) {
            // Stays null for any position outside 0 to 2, so such a position makes getItem return
            // null.
            FavoriteTabFragment fragment = null;
            Bundle bundle = new Bundle(1);
            switch (position){
                case 0:
                    // A cached page is reused and only a miss creates and stores a new instance,
                    // so each position keeps one fragment for the adapter's life.
                    fragment = (FirstHistoryFragment) fragments.get(position);
                    if(fragment == null){
                        fragment = FirstHistoryFragment.newInstance();
                        fragments.put(0,fragment);
                    }
                    // All three pages receive the same tag value 1; they differ only by fragment
                    // class.
                    bundle.putInt("history_adapter_type_tag", 1);
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    fragment = (SecondHistoryFragment) fragments.get(position);
                    if(fragment == null){
                        fragment = SecondHistoryFragment.newInstance();
                        fragments.put(1,fragment);
                    }
                    bundle.putInt("history_adapter_type_tag", 1);
                    fragment.setArguments(bundle);
                    break;
                case 2:
                    fragment = (ThirdHistoryFragment) fragments.get(position);
                    if(fragment == null){
                        fragment = ThirdHistoryFragment.newInstance();
                        fragments.put(2,fragment);
                    }
                    bundle.putInt("history_adapter_type_tag", 1);
                    fragment.setArguments(bundle);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the cases handled in getItem.
            return 3;
        }

        @Override
        void setItemEditMode(int position, boolean isEdit) {
            Fragment fragment = fragments.get(position);
            if(fragment != null){
                ((FavoriteTabFragment)fragment).setEditMode(isEdit);
            }
        }

        @Override
        void setClickListener(View.OnClickListener onClickListener) {

        }

        @Override
        void setTabActionListener(TabActionListener tabActionListener) {

        }

        @Override
        boolean isItemEditMode(int position) {
            Fragment fragment = fragments.get(position);
            if(fragment != null){
                return ((FavoriteTabFragment)fragment).isEditMode();
            }
            return false;
        }

        @Override
        void selectItem(int position) {
            // The page position itself is the value handed to the fragment's selectItem.
            Fragment fragment = fragments.get(position);
            if(fragment != null){
                ((FavoriteTabFragment)fragment).selectItem(position);
            }
        }

        @Override
        void setItemSelectAll(int position, boolean isSelect) {
            Fragment fragment = fragments.get(position);
            if(fragment != null){
                ((FavoriteTabFragment)fragment).setSelectAll(isSelect);
            }
        }

        @Override
        boolean isItemAllSelected(int position) {
            Fragment fragment = fragments.get(position);
            if(fragment != null){
                return ((FavoriteTabFragment)fragment).isAllSelected();
            }
            return false;
        }

        @Override
        int getItemSelectedCount(int position) {
            Fragment fragment = fragments.get(position);
            if(fragment != null){
                return ((FavoriteTabFragment)fragment).getSelectedCount();
            }
            return 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the fragment cached for the visible page gets the result; if that page was never
        // created, only the base class sees it.
        if (pagerAdapter.fragments != null) {
            int index = viewPager.getCurrentItem();
            Fragment fragment = pagerAdapter.fragments.get(index);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title resource is set before the base onCreate runs.
        setTitleRes(R.string.person_history_text);
        super.onCreate(savedInstanceState);
        // viewPager is inherited and is used here only after super.onCreate has returned.
        pagerAdapter = new HistoryPagerAdapter(getSupportFragmentManager(),getApplicationContext());
        viewPager.setAdapter(pagerAdapter);
    }
}
