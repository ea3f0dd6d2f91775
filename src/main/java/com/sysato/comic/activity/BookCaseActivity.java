package com.sysato.comic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.google.android.material.tabs.TabLayout;
import com.sysato.comic.apps.TitleBarActivity;
import com.sysato.comic.apps.fragments.bookcase.BaseBookCaseFragment;
import com.sysato.comic.apps.fragments.bookcase.FavoriteFragment;
import com.sysato.comic.apps.fragments.bookcase.HistoryFragment;

/**
 * The bookcase tab of the dock (tab 1, truecolor.manga://favorite and history): a favourites page
 * and a history page. The extra "type" picks the page, 0 favourites and 1 history. The edit menu
 * opens the manager of the page shown, and is enabled by the page while its list has items.
 */
public class BookCaseActivity extends TitleBarActivity {

    public static final int TYPE_FAVORITE = 0;
    public static final int TYPE_HISTORY = 1;

    private ViewPager viewPager;
    private BookCasePagerAdapter pagerAdapter;
    private MenuItem editItem;
    private boolean editEnabled;

    public static void start(Context context, int type) {
        Intent intent = new Intent(context, BookCaseActivity.class);
        intent.putExtra("type", type);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private class BookCasePagerAdapter extends FragmentPagerAdapter {
        private final boolean shortCutHistory;

        BookCasePagerAdapter(FragmentManager manager, boolean shortCutHistory) {
            // The pages rely on setUserVisibleHint to know which one is shown.
            super(manager, BEHAVIOR_SET_USER_VISIBLE_HINT);
            this.shortCutHistory = shortCutHistory;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position == TYPE_HISTORY) {
                return HistoryFragment.newInstance(shortCutHistory);
            }
            return FavoriteFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == TYPE_HISTORY ? R.string.person_history_text : R.string.person_favorite_text);
        }
    }

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            BaseBookCaseFragment page = getPage(position);
            if (page != null) {
                page.onPageVisible();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResId(R.string.book_case_text);
        setContentView(R.layout.activity_book_case);
        // The title bar layout holds the push message view, bound as DarkTitleBarActivity does;
        // ComicBaseActivity looks at it before each start of another screen.
        initPushMessageView();
        // The title bar's navigation icon is the person tab's settings button; it has no job here.
        toolbar.setNavigationIcon(null);
        currentTab = 1;
        selectDockItem(currentTab);

        viewPager = findViewById(R.id.book_case_view_pager);
        TabLayout tabLayout = findViewById(R.id.book_case_tab_layout);
        pagerAdapter = new BookCasePagerAdapter(getSupportFragmentManager(),
                getIntent().getBooleanExtra("short_cut_history", false));
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(getType(getIntent()), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (viewPager != null) {
            viewPager.setCurrentItem(getType(intent), false);
        }
    }

    /**
     * Back from a manager or a reader: the pages reload what they show.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            BaseBookCaseFragment page = getPage(i);
            if (page != null && page.getActivity() != null) {
                page.refresh();
            }
        }
    }

    private static int getType(Intent intent) {
        return intent != null && intent.getIntExtra("type", TYPE_FAVORITE) == TYPE_HISTORY ? TYPE_HISTORY : TYPE_FAVORITE;
    }

    /**
     * The page at position once the pager has created it, else null.
     */
    private BaseBookCaseFragment getPage(int position) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.book_case_view_pager + ":" + position);
        return fragment instanceof BaseBookCaseFragment ? (BaseBookCaseFragment) fragment : null;
    }

    public void setEditMenuEnabled(boolean enabled) {
        editEnabled = enabled;
        if (editItem != null) {
            editItem.setEnabled(enabled);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        editItem = menu.findItem(R.id.edit);
        editItem.setEnabled(editEnabled);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            Class<?> manager = viewPager.getCurrentItem() == TYPE_HISTORY
                    ? HistoryManagerActivity.class : FavoriteManagerActivity.class;
            startActivity(new Intent(this, manager));
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
