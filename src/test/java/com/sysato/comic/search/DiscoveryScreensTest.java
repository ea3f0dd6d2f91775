package com.sysato.comic.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.sysato.comic.activity.CartoonRankActivity;
import com.sysato.comic.activity.CategoryListActivity;
import com.sysato.comic.activity.NewCategoryActivity;
import com.sysato.comic.logics.UrlActionHandler;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.search.db.SearchHistoryDatabase;
import com.sysato.comic.search.model.SearchItem;
import com.sysato.comic.search.model.SearchMoreItemResult;
import com.sysato.comic.search.model.SearchMoreResult;
import com.sysato.comic.search.model.SearchTypeMoreResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.context.SdkConfig;
import app.home.state.LoadState;

/**
 * Search, categories and rankings against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryScreensTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
        // Robolectric has no ANDROID_ID, and the Retrofit service sends it as a header
        SdkConfig.androidId = "test-device";
        // the screens' audio bubble finds no media service to bind under Robolectric
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), "com.sysato.comic.audio.MusicService"));
        // the history database is kept in a static; each test has a new application and files
        Field instance = SearchHistoryDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        BackendTestSupport.stopBackend();
    }

    private static NewSearchActivity search(String word) {
        NewSearchActivity activity = Robolectric.buildActivity(NewSearchActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.search_edit_view)).setText(word);
        activity.findViewById(R.id.searchButton).performClick();
        return activity;
    }

    /** Lets the main looper run for a second, so the list's at-once request for its next page is answered. */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void searchListsMatchingTitlesByTypeAndKeepsTheWord() throws Exception {
        final NewSearchActivity activity = search("harbor");
        waitFor(() -> texts(activity).contains("Moon Harbor"));
        // the list asks for its next page at once; it brings no repeat of the first
        settle();
        assertEquals(1, java.util.Collections.frequency(texts(activity), "Moon Harbor"));
        ViewPager tabs = activity.findViewById(R.id.search_result_view_pager);
        assertEquals("Comics", tabs.getAdapter().getPageTitle(0).toString());
        assertEquals("Videos", tabs.getAdapter().getPageTitle(1).toString());

        Cursor history = SearchHistoryDatabase.Companion.getDatabase()
                .query("SELECT word FROM search_table ORDER BY timeStamps DESC", null);
        assertTrue(history.moveToFirst());
        assertEquals("harbor", history.getString(0));
        history.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tabShownAgainAddsItsNextPageOnce() throws Exception {
        final NewSearchActivity activity = search("harbor");
        waitFor(() -> texts(activity).contains("Moon Harbor"));
        settle();
        // to the last tab and back: the pager destroys the first tab's view and makes it again
        ViewPager tabs = activity.findViewById(R.id.search_result_view_pager);
        tabs.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        tabs.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();

        // the comics tab's next page brings one more title
        SearchItem item = new SearchItem(102, "Paper Knights", "Ren Ito", null, null, null, 1, null, null, null, null);
        SearchTypeMoreResult more = new SearchTypeMoreResult();
        more.setType(1);
        more.setComicResult(new SearchMoreResult("harbor", 0, 0, null, "ok",
                new SearchMoreItemResult(java.util.Collections.singletonList(item), 2)));
        SearchViewModel model = ViewModelProviders.of(activity).get(SearchViewModel.class);
        Field moreResultData = SearchViewModel.class.getDeclaredField("moreResultData");
        moreResultData.setAccessible(true);
        ((MutableLiveData<Object>) moreResultData.get(model)).setValue(new LoadState.Normal<>(more));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, java.util.Collections.frequency(texts(activity), "Paper Knights"));
        assertEquals(1, java.util.Collections.frequency(texts(activity), "Moon Harbor"));
    }

    @Test
    public void wordWithNoMatchShowsTheEmptyStateWithRecommendations() throws Exception {
        Intent link = opened("truecolor.manga://search/zzqx");
        final NewSearchActivity activity = Robolectric.buildActivity(NewSearchActivity.class, link).setup().get();
        waitFor(() -> texts(activity).contains("Recommended for you"));
        assertTrue(texts(activity).contains("No results"));
    }

    @Test
    public void categoryTabShowsItsTags() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewCategoryActivity.class);
        intent.putExtra("category_id", 1);
        final NewCategoryActivity activity = Robolectric.buildActivity(NewCategoryActivity.class, intent).setup().get();
        waitFor(() -> texts(activity).contains("Fantasy"));
        ViewPager pager = activity.findViewById(R.id.category_pager);
        assertEquals("Comics", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        assertTrue(texts(activity).contains("Mystery"));
    }

    @Test
    public void tagListsItsTitlesSortedAndFiltered() throws Exception {
        // comics, Fantasy
        Intent intent = opened("truecolor.manga://categoryTag/1/1/");
        assertEquals(CategoryListActivity.class.getName(), intent.getComponent().getClassName());
        final CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.category_list_recycler);
        waitFor(() -> titles(activity, list).size() == 5);
        assertEquals("[Harbor Lights, Moon Harbor, Clockwork Garden, The Lantern Keeper, Tea House Tales]",
                titles(activity, list).toString());

        // the second sort tab, "Newest"
        ViewGroup sorts = activity.findViewById(R.id.category_list_sort);
        assertEquals("Newest", ((TextView) sorts.getChildAt(1)).getText().toString());
        sorts.getChildAt(1).performClick();
        waitFor(() -> titles(activity, list).size() == 5 && !"Harbor Lights".equals(titles(activity, list).get(0)));
        assertEquals("[Clockwork Garden, Moon Harbor, The Lantern Keeper, Tea House Tales, Harbor Lights]",
                titles(activity, list).toString());

        // the filter dialog: only finished titles
        activity.findViewById(R.id.category_list_filter).performClick();
        final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        final RecyclerView filters = dialog.findViewById(R.id.recycler);
        waitFor(() -> optionView(filters, "Finished") != null);
        optionView(filters, "Finished").performClick();
        dialog.findViewById(R.id.tv_commit).performClick();
        waitFor(() -> titles(activity, list).size() == 2);
        assertTrue(titles(activity, list).toString(), titles(activity, list).containsAll(
                java.util.Arrays.asList("Clockwork Garden", "Tea House Tales")));
    }

    @Test
    public void filterClosedWithoutCommitIsNotApplied() throws Exception {
        Intent intent = opened("truecolor.manga://categoryTag/1/1/");
        final CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.category_list_recycler);
        waitFor(() -> titles(activity, list).size() == 5);

        // "Finished" is checked, then the dialog is closed without its commit
        activity.findViewById(R.id.category_list_filter).performClick();
        final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        final RecyclerView filters = dialog.findViewById(R.id.recycler);
        waitFor(() -> optionView(filters, "Finished") != null);
        optionView(filters, "Finished").performClick();
        dialog.findViewById(R.id.close).performClick();

        // opened again it shows nothing checked, and its commit lists all five titles again
        activity.findViewById(R.id.category_list_filter).performClick();
        assertFalse(optionView(filters, "Finished").findViewById(R.id.item).isSelected());
        dialog.findViewById(R.id.tv_commit).performClick();
        waitFor(() -> !titles(activity, list).isEmpty());
        assertEquals(5, titles(activity, list).size());
    }

    /** The activity that the app's link handler starts for the link. */
    private static Intent opened(String link) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        new UrlActionHandler().handle(from, Uri.parse(link), null, null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static List<String> titles(Activity activity, RecyclerView list) {
        texts(activity);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.cartoon_list_item_title);
            if (title != null) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    private static View optionView(RecyclerView filters, String title) {
        filters.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 480, 1600);
        for (int i = 0; i < filters.getChildCount(); i++) {
            View item = filters.getChildAt(i).findViewById(R.id.item);
            if (item instanceof TextView && title.equals(((TextView) item).getText().toString())) {
                return filters.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void rankingListsTitlesInOrder() throws Exception {
        // truecolor.manga://ranking/3 (most liked), as UrlActionHandler hands it on
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CartoonRankActivity.class);
        intent.putExtra("intent_extra_first_param", "3");
        final CartoonRankActivity activity = Robolectric.buildActivity(CartoonRankActivity.class, intent).setup().get();
        waitFor(() -> texts(activity).contains("No.3"));
        RecyclerView list = activity.findViewById(R.id.cartoon_rank_recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.cartoon_list_item_title)).getText().toString());
        }
        assertEquals("[Harbor Lights, Cafe at Dusk, Moon Harbor]", titles.toString());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
