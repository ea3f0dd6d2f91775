package com.sysato.comic.activity;

import static com.sysato.comic.activity.BookcaseTestSupport.rowTitles;
import static com.sysato.comic.activity.BookcaseTestSupport.title;
import static com.sysato.comic.activity.BookcaseTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.sysato.comic.db.BookFavoriteProvider;
import com.sysato.comic.db.ComicFavoriteProvider;
import com.sysato.comic.db.VideoDataProvider;
import com.sysato.comic.logics.CloudHistorySync;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.FavoriteSyncManager;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.models.ComicDetailResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import com.bravovio.util.PrefsUtil;

/**
 * After login the favourites and the history go to the backend replacement, per account, and come
 * back on a fresh install signed in to the same account.
 */
@RunWith(RobolectricTestRunner.class)
public class BookcaseCloudSyncTest {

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

    private static void syncFavorites() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        FavoriteSyncManager.startSyncWithCallback((comic, book, video, audio) -> done.set(true));
        waitFor(done::get);
    }

    private static void syncHistory() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        CloudHistorySync.requestSyncWithListener(() -> done.set(true));
        waitFor(done::get);
    }

    /** What a new install has: empty stores and no sync marks. */
    private static void freshInstall() {
        ComicFavoriteProvider.clearFavorites(true);
        BookFavoriteProvider.clearFavorites(true);
        VideoDataProvider.deleteFavorites(true);
        FavoriteManager.clearLocalFavorites();
        HistoryDao.clearAllHistory();
        PrefsHelper.setSynchronousTimestamp(0);
        CloudHistorySync.clearSyncTag();
        PrefsUtil.putLong("cloud_history_sync_time", 0L);
    }

    @Test
    public void favouritesAndHistorySyncToTheAccountAndComeBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // kept as a visitor, then the account logs in

        ComicDetailResult.ComicDetail comic = title(101, 1, "Moon Harbor", 6);
        ComicDetailResult.ComicDetail book = title(301, 3, "The Lantern Keeper", 5);
        ComicDetailResult.ComicDetail video = title(201, 2, "Harbor Lights", 4);
        ComicDetailResult.ComicDetail audio = title(401, 4, "Night Train Stories", 4);
        FavoriteManager.addFavorite(host, comic);
        FavoriteManager.addFavorite(host, book);
        FavoriteManager.addFavorite(host, audio);
        FavoriteManager.addFavorite(host, video);
        FavoriteManager.removeFavorite(app, video);
        HistoryDao.saveComicRecord(app, comic, 10103, 2, 1, 0f);
        BookcaseTestSupport.logIn("bookcase1@example.com");
        syncFavorites();
        syncHistory();

        freshInstall();
        assertFalse(FavoriteManager.isFavorited(app, comic));
        assertNull(HistoryDao.getComicDetail(app, 101));

        syncFavorites();
        syncHistory();
        // back with their details, the removed video stays removed
        assertTrue(FavoriteManager.isFavorited(app, comic));
        assertTrue(FavoriteManager.isFavorited(app, book));
        assertTrue(FavoriteManager.isFavorited(app, audio));
        assertFalse(FavoriteManager.isFavorited(app, video));
        ComicDetailResult.ComicDetail read = HistoryDao.getComicDetail(app, 101);
        assertNotNull(read);
        assertEquals(10103, read.lastEpisode);
        assertEquals(2, read.lastNaturalEpisode);

        final BookCaseActivity bookcase = Robolectric.buildActivity(BookCaseActivity.class,
                new Intent(app, BookCaseActivity.class).putExtra("type", BookCaseActivity.TYPE_FAVORITE)).setup().get();
        waitFor(() -> rowTitles(bookcase).size() == 3);
        assertTrue(rowTitles(bookcase).containsAll(Arrays.asList("Moon Harbor", "The Lantern Keeper", "Night Train Stories")));
        BookcaseTestSupport.settle(bookcase);
    }

    @Test
    public void withoutAnAccountNothingIsSent() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FavoriteManager.addFavorite(host, title(102, 1, "Paper Knights", 4));
        FavoriteSyncManager.markSyncPending();
        syncFavorites();
        // the replacement refuses the visitor: the local favourite stays, pending for the next sync
        assertTrue(FavoriteSyncManager.isSyncPending());
        assertTrue(FavoriteManager.isFavorited(RuntimeEnvironment.getApplication(), title(102, 1, "Paper Knights", 4)));
    }

    @Test
    public void historyPastOneUploadStaysWhenTheServerAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        freshInstall();
        BookcaseTestSupport.logIn("bookcase3@example.com");
        // one upload carries the 100 newest records of a kind; the server answers with those
        for (int id = 1001; id <= 1101; id++) {
            HistoryDao.saveComicRecord(app, title(id, 1, "Title " + id, 3), 1, 0, 0, 0f);
        }
        syncHistory();
        for (int id = 1001; id <= 1101; id++) {
            assertNotNull("history of " + id, HistoryDao.getComicDetail(app, id));
        }
    }
}
