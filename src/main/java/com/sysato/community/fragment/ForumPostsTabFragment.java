/*
 * Shows one forum's posts as tabs, with one ViewPager page per sort option. Titles and sort types
 * come from two parallel string-array resources, and each page is a new PostListFragment that gets
 * the forum id and its sort type as arguments. The floating button opens the compose screen when
 * the ModuleBridge provider holds a token. Otherwise it asks the provider to log in, and
 * LoginCallback opens the screen once login finishes. Activity results are passed on to
 * ModuleBridge.
 */
package com.sysato.community.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bootstrap.ModuleBridge;
import d.g.b.util.ActivityNavigator;
import com.book.fiction.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

/**
 * 帖子列表
 */
public class ForumPostsTabFragment extends BaseFragment {

    private View rootView;

    /**
     * Comes from the arguments and stays 0 when there are none; every page is created with this
     * value.
     */
    private int forumId;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FloatingActionButton fab;
    /**
     * Parallel to sortTypes: tab i shows sortTitles[i] and loads sortTypes[i], so sortTypes needs
     * at least as many entries as sortTitles.
     */
    private String[] sortTitles;
    private String[] sortTypes;
    private TabPagerAdapter pagerAdapter;
    /**
     * A single callback instance is reused for every login request made from the button.
     */
    private LoginCallback loginCallback = new LoginCallback();

    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no provider registered, taps are ignored.
            if (ModuleBridge.getProvider() == null) {
                return;
            }
            // A null or empty token counts as logged out, so login comes first and LoginCallback
            // opens the compose screen afterwards.
            if (TextUtils.isEmpty(ModuleBridge.getProvider().getToken())) {
                ModuleBridge.getProvider().requestLogin(getActivity(), loginCallback);
            } else {
                ActivityNavigator.openSendPosts(getActivity(), ModuleBridge.getProvider().getUserId());
            }
        }
    };

    @Override
    protected void bindViews() {
        // rootView comes from onCreateView, which has already run when the base onActivityCreated
        // calls this.
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Read before super.onActivityCreated, so the id is set before any page is created.
            forumId = arguments.getInt("forum_posts_activity_key");
        }
        // Calls bindViews, so the view fields used below are set only after this line.
        super.onActivityCreated(savedInstanceState);
        Resources resources = getActivity().getResources();
        sortTitles = resources.getStringArray(R.array.forumPostsSort_titles);
        sortTypes = resources.getStringArray(R.array.forumPostsSort_types);
        // The child fragment manager ties the pages to this fragment's lifecycle.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        // Keeps up to two pages on each side of the current one alive; with page 0 shown, pages 1
        // and 2 stay created.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        // Passing true makes the tabs rebuild from the adapter's titles whenever its data changes.
        tabLayout.setupWithViewPager(viewPager, true);

        fab.show();
        fab.setOnClickListener(fabClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to ModuleBridge after the default handling.
        ModuleBridge.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with the host activity's context and no parent; the framework attaches the
        // returned view.
        rootView = LayoutInflater.from(getBaseActivity()).inflate(R.layout.community_fragment_layout_forum_posts_tab, null);
        return rootView;
    }

    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // No pages exist until the title array has been loaded.
            return sortTitles == null ? 0 : sortTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return sortTitles == null ? "" : sortTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh fragment is built for each request; FragmentStatePagerAdapter saves and
            // restores the state of pages it drops.
            String sortType = sortTypes[position];
            Fragment fragment = new PostListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("forum_posts_activity_key", forumId);
            bundle.putString("forum_posts_activity_sort_type_key", sortType);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged recreate every page instead of
            // keeping the existing ones.
            return POSITION_NONE;
        }
    }

    private class LoginCallback implements ModuleBridge.OnFinishListener {

        @Override
        public void onFinished() {
            // The provider is checked again, since login finishes asynchronously.
            if (ModuleBridge.getProvider() == null) {
                return;
            }
            ActivityNavigator.openSendPosts(getBaseActivity(), ModuleBridge.getProvider().getUserId());
        }
    }
}
