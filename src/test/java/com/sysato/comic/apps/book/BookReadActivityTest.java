package com.sysato.comic.apps.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.apps.book.view.BookReadView;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.logics.book.BookChapterUtils;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.cache.EpisodeCache;
import app.context.SdkConfig;
import app.player.callback.EpisodeListListener;

/**
 * The novel reader against the backend replacement: the first chapter's text, paged, and the
 * next chapter once the last page is passed.
 */
// the real text measuring, which the paging rests on
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BookReadActivityTest {

    // the replacement's novel "The Lantern Keeper": chapters 30101..30104
    private static final int BOOK = 301;

    @Before
    public void setUp() {
        DetailTestSupport.initApp();
        BackendTestSupport.startBackend();
        SdkConfig.networkConnected = true;
        // the one-time reading guide would hold the first chapter back until it is tapped
        PrefsHelper.setBookReadGuideShown(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void tearDown() {
        EpisodeCache.clearAll();
        BackendTestSupport.stopBackend();
    }

    private static BookReadActivity open(int chapterId) throws Exception {
        BackendTestSupport.Answer detail = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(BOOK, true, 0, detail);
        assertTrue(((ComicDetailResult) detail.await().data).isSuccess());
        // as the detail screen does before it opens a chapter: the chapter list is cached
        final List<ComicDetailEpisodesResult.ComicEpisode> chapters = new ArrayList<>();
        EpisodeCache.loadEpisodeRange(BOOK, 4, 1, 4, new EpisodeListListener() {
            @Override
            public void onLoadFailed(int start, int count) {
            }

            @Override
            public void onEpisodesLoaded(int start, int count, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                chapters.addAll(episodes);
            }
        });
        waitFor(() -> chapters.size() == 4);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class);
        intent.putExtra("book_detail_id", BOOK);
        intent.putExtra("book_episode_id", chapterId);
        ActivityController<BookReadActivity> controller = Robolectric.buildActivity(BookReadActivity.class, intent);
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        return controller.setup().get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    private static String text() {
        return BookChapterUtils.getInstance().content.toString();
    }

    private static String chapterTitle(BookReadActivity activity) {
        return ((TextView) activity.findViewById(R.id.book_top_menu_episode_view)).getText().toString();
    }

    /** The screen as the window lays the activity's own layout out and draws it. */
    private static Bitmap drawScreen(BookReadActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger's tap on the screen at the given share of its width and height. */
    private static void tap(BookReadActivity activity, float x, float y) {
        View screen = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.getWidth() * x, screen.getHeight() * y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screen.getWidth() * x, screen.getHeight() * y, 0));
        // page turns closer than 500 ms apart are ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** A tap on the right third of the page, as a reader turns forward, on the page drawn first. */
    private static void tapRight(BookReadActivity activity) {
        drawScreen(activity);
        tap(activity, 0.9f, 0.3f);
    }

    @Test
    public void firstChapterShowsItsTextFromTheReplacementInPages() throws Exception {
        BookReadActivity activity = open(30101);
        waitFor(() -> text().startsWith("The Lantern Keeper - Chapter 1"));
        assertEquals("Chapter 1", chapterTitle(activity));
        BookChapterUtils pages = BookChapterUtils.getInstance();
        assertTrue("one chapter fills several pages", pages.getPageCount() > 1);
        assertEquals(0, pages.getPageIndex());

        // the page keeps the screen above the status line, and its text is drawn on it
        BookReadView view = activity.findViewById(R.id.book_read_view);
        Bitmap screen = drawScreen(activity);
        assertEquals(screen.getWidth(), view.getWidth());
        assertTrue("page height " + view.getHeight(), view.getHeight() > screen.getHeight() * 3 / 4);
        int background = screen.getPixel(view.getWidth() - 1, view.getHeight() / 2);
        int inked = 0;
        for (int y = 0; y < view.getHeight() / 4; y++) {
            for (int x = 0; x < view.getWidth(); x++) {
                inked += screen.getPixel(x, y) != background ? 1 : 0;
            }
        }
        assertTrue("text drawn: " + inked, inked > 500);
        assertTrue(((TextView) activity.findViewById(R.id.book_read_percent_text_view)).getText().toString().endsWith("%"));

        tapRight(activity);
        assertEquals(1, pages.getPageIndex());
        assertTrue(text().startsWith("The Lantern Keeper - Chapter 1"));
    }

    @Test
    public void tapInTheMiddleOpensTheMenu() throws Exception {
        BookReadActivity activity = open(30101);
        waitFor(() -> text().startsWith("The Lantern Keeper - Chapter 1"));
        drawScreen(activity);
        tap(activity, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book_top_menu_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book_bottom_menu_layout).getVisibility());
        assertEquals(0, BookChapterUtils.getInstance().getPageIndex());
    }

    @Test
    public void turningPastTheLastPageOpensTheNextChapter() throws Exception {
        BookReadActivity activity = open(30101);
        waitFor(() -> text().startsWith("The Lantern Keeper - Chapter 1"));
        for (int i = 0; i < 30 && !text().startsWith("The Lantern Keeper - Chapter 2"); i++) {
            tapRight(activity);
            Thread.sleep(20);
        }
        waitFor(() -> text().startsWith("The Lantern Keeper - Chapter 2"));
        assertEquals("Chapter 2", chapterTitle(activity));
    }

    @Test
    public void paidChapterShowsThePurchasePanelWithWordsBesideItsPrices() throws Exception {
        BookReadActivity activity = open(30104);
        View coins = activity.findViewById(R.id.purchase_mili_layout);
        waitFor(coins::isShown);
        assertEquals("Unlock with coins", ((TextView) activity.findViewById(R.id.purchase_mili_title)).getText().toString());
        assertEquals("Buy all", ((TextView) activity.findViewById(R.id.purchase_all_pack_title)).getText().toString());
    }
}
