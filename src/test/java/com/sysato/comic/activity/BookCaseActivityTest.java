package com.sysato.comic.activity;

import static com.sysato.comic.activity.BookcaseTestSupport.rowTitles;
import static com.sysato.comic.activity.BookcaseTestSupport.title;
import static com.sysato.comic.activity.BookcaseTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.db.audio.history.AudioBookHistory;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.models.ComicDetailResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The bookcase tab: favourites and history pages over the local stores, the edit menu and the
 * recommendations of an empty page.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCaseActivityTest {

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
        BookcaseTestSupport.noAudioPlayer();
        BookcaseTestSupport.providers();
    }

    @After
    public void tearDown() {
        BackendTestSupport.stopBackend();
    }

    private static ActivityController<BookCaseActivity> open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookCaseActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(BookCaseActivity.class, intent).setup();
    }

    /** Back from another screen: the pages reload. */
    private static void comeBack(ActivityController<BookCaseActivity> controller) {
        controller.pause().stop().restart().start().resume();
    }

    @Test
    public void favouritedComicShowsAndGoesOnUnfavourite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final ActivityController<BookCaseActivity> controller = open(BookCaseActivity.TYPE_FAVORITE);
        final BookCaseActivity activity = controller.get();
        // empty: the page offers three of the replacement's recommendations
        waitFor(() -> BookcaseTestSupport.recommendTitles(activity).size() == 3);
        assertTrue(rowTitles(activity).isEmpty());
        assertEquals("Harbor Lights", BookcaseTestSupport.recommendTitles(activity).get(0));

        ComicDetailResult.ComicDetail comic = title(101, 1, "Moon Harbor", 6);
        FavoriteManager.addFavorite(activity, comic);
        assertTrue(FavoriteManager.isFavorited(app, comic));
        comeBack(controller);
        waitFor(() -> rowTitles(activity).contains("Moon Harbor"));
        // edit opens the manager of the page shown
        shadowOf(activity).clickMenuItem(com.book.fiction.R.id.edit);
        assertEquals(FavoriteManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        FavoriteManager.removeFavorite(app, comic);
        assertFalse(FavoriteManager.isFavorited(app, comic));
        comeBack(controller);
        waitFor(() -> !rowTitles(activity).contains("Moon Harbor"));
        BookcaseTestSupport.settle(activity);
    }

    /** The detail screen of the title, once it shows the title; its menu holds the favourite button. */
    private static ActivityController<DetailActivity> openDetail(int id, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("detail_id", id);
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        waitFor(() -> DetailTestSupport.texts(detail.get()).contains(name));
        return detail;
    }

    @Test
    public void favouritesOfEachKindShowOnTheBookcaseAndGoOnUnfavourite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DetailTestSupport.initApp();
        // a comic and a novel from the detail screen's favourite button
        shadowOf(openDetail(101, "Moon Harbor").get()).clickMenuItem(com.book.fiction.R.id.menu_detail_activity_favorite);
        shadowOf(openDetail(301, "The Lantern Keeper").get()).clickMenuItem(com.book.fiction.R.id.menu_detail_activity_favorite);
        // a video and an audio book, as the player and the audio book screen favourite them
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        FavoriteManager.addFavorite(host, title(201, 2, "Harbor Lights", 4));
        FavoriteManager.addFavorite(host, title(401, 4, "Night Train Stories", 4));

        final ActivityController<BookCaseActivity> controller = open(BookCaseActivity.TYPE_FAVORITE);
        final BookCaseActivity activity = controller.get();
        waitFor(() -> rowTitles(activity).containsAll(Arrays.asList(
                "Moon Harbor", "The Lantern Keeper", "Harbor Lights", "Night Train Stories")));

        // the same button on the comic's detail takes it off again
        controller.pause().stop();
        ActivityController<DetailActivity> detail = openDetail(101, "Moon Harbor");
        shadowOf(detail.get()).clickMenuItem(com.book.fiction.R.id.menu_detail_activity_favorite);
        detail.pause().stop().destroy();
        controller.restart().start().resume();
        waitFor(() -> !rowTitles(activity).contains("Moon Harbor") && rowTitles(activity).contains("The Lantern Keeper"));
        assertFalse(FavoriteManager.isFavorited(app, title(101, 1, "Moon Harbor", 6)));
        BookcaseTestSupport.settle(activity);
    }

    @Test
    public void historyListsWhatWasReadWatchedAndHeardNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a book chapter, a video episode, an audio book part, then a comic episode, as the
        // readers and players write them
        HistoryDao.saveComicHistory(app, title(301, 3, "The Lantern Keeper", 5), 0, 30101, 0);
        Thread.sleep(5);
        HistoryDao.saveVideoRecord(2, 1, "Studio Kite", 1, "https://img.comic.example/images/cover/201.png",
                "Harbor Lights", "Episode 2", "", "", 30000, 0, 0, 201, 1, 4, 20102);
        Thread.sleep(5);
        AudioBookHistory heard = new AudioBookHistory(401);
        heard.name = "Night Train Stories";
        heard.author = "Nora Lee";
        heard.episodeCount = 4;
        heard.episodeId = 40101;
        heard.recentDate = System.currentTimeMillis();
        HistoryDao.saveHistoryRecord(heard);
        Thread.sleep(5);
        ComicDetailResult.ComicDetail comic = title(101, 1, "Moon Harbor", 6);
        HistoryDao.saveComicRecord(app, comic, 10102, 2, 2, 0.5f);
        HistoryDao.addComicEpisodeHistory(app, 101, 10102);

        final BookCaseActivity activity = open(BookCaseActivity.TYPE_HISTORY).get();
        waitFor(() -> rowTitles(activity).size() == 4);
        assertEquals(Arrays.asList("Moon Harbor", "Night Train Stories", "Harbor Lights", "The Lantern Keeper"),
                rowTitles(activity));
        // the comic row tells which of its six episodes was read last
        assertEquals("Last read: 2 (33%)", ((android.widget.TextView) BookcaseTestSupport.rowWithTitle(activity, "Moon Harbor")
                .findViewById(com.book.fiction.R.id.read_history)).getText().toString());
        // the video row names the episode watched (the player saves its zero-based index) of four
        assertEquals("Last watched: 2 (50%)", ((android.widget.TextView) BookcaseTestSupport.rowWithTitle(activity, "Harbor Lights")
                .findViewById(com.book.fiction.R.id.read_history)).getText().toString());
        // what the detail and the reader read back
        assertEquals(10102, HistoryDao.getComicDetail(app, 101).lastEpisode);
        assertEquals(Arrays.asList(10102), HistoryDao.getComicEpisodeIds(app, 101));
        BookcaseTestSupport.settle(activity);
    }
}
