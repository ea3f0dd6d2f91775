package com.sysato.comic.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.sysato.comic.activity.CartoonRankActivity;
import com.sysato.comic.activity.NewCategoryActivity;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.search.db.SearchHistoryDatabase;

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

    @Test
    public void searchListsMatchingTitlesByTypeAndKeepsTheWord() throws Exception {
        final NewSearchActivity activity = search("harbor");
        waitFor(() -> texts(activity).contains("Moon Harbor"));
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
    public void wordWithNoMatchShowsTheEmptyStateWithRecommendations() throws Exception {
        final NewSearchActivity activity = search("zzqx");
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
