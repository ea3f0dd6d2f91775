package com.sysato.comic.activity;

import static com.sysato.comic.activity.BookcaseTestSupport.rowTitles;
import static com.sysato.comic.activity.BookcaseTestSupport.title;
import static com.sysato.comic.activity.BookcaseTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.db.BookHistoryProvider;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.models.ComicDetailResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * The edit screens of the bookcase: select rows, delete them after the confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class BookcaseManagersTest {

    @Before
    public void setUp() {
        BookcaseTestSupport.noAudioPlayer();
        BookcaseTestSupport.providers();
    }

    /** Taps the row showing the title, then delete, then the dialog's confirm button. */
    private static void deleteRow(Activity manager, String name) throws Exception {
        assertEquals("Select all", ((TextView) manager.findViewById(R.id.select_all)).getText().toString());
        View row = BookcaseTestSupport.rowWithTitle(manager, name);
        row.performClick();
        assertTrue(manager.findViewById(R.id.delete).isEnabled());
        manager.findViewById(R.id.delete).performClick();
        waitFor(() -> BookcaseTestSupport.dialogView(manager, "delete_dialog_tag", R.id.confirm_sure_view) != null);
        // the dialog's caller sets only the message: both buttons keep their default words
        assertEquals("OK", ((TextView) BookcaseTestSupport.dialogView(manager, "delete_dialog_tag", R.id.confirm_sure_view)).getText().toString());
        assertEquals("Cancel", ((TextView) BookcaseTestSupport.dialogView(manager, "delete_dialog_tag", R.id.confirm_cancel_view)).getText().toString());
        BookcaseTestSupport.dialogView(manager, "delete_dialog_tag", R.id.confirm_sure_view).performClick();
        waitFor(() -> !rowTitles(manager).contains(name));
    }

    @Test
    public void favouriteManagerDeletesTheSelectedFavourite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ComicDetailResult.ComicDetail comic = title(101, 1, "Moon Harbor", 6);
        ComicDetailResult.ComicDetail book = title(301, 3, "The Lantern Keeper", 5);
        FavoriteManager.addFavorite(host, comic);
        FavoriteManager.addFavorite(host, book);

        final FavoriteManagerActivity manager = Robolectric.buildActivity(FavoriteManagerActivity.class).setup().get();
        waitFor(() -> rowTitles(manager).size() == 2);
        // a comic's status counts its episodes
        assertEquals("Updated to 6 episodes", ((TextView) BookcaseTestSupport.rowWithTitle(manager, "Moon Harbor").findViewById(R.id.item_status)).getText().toString());
        // nothing selected: delete asks nothing
        manager.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BookcaseTestSupport.dialogView(manager, "delete_dialog_tag", R.id.confirm_sure_view));

        deleteRow(manager, "The Lantern Keeper");
        assertEquals(Collections.singletonList("Moon Harbor"), rowTitles(manager));
        assertFalse(FavoriteManager.isFavorited(app, book));
        assertTrue(FavoriteManager.isFavorited(app, comic));
    }

    @Test
    public void historyManagerDeletesTheSelectedHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HistoryDao.saveComicHistory(app, title(301, 3, "The Lantern Keeper", 5), 0, 30101, 0);
        HistoryDao.saveComicRecord(app, title(101, 1, "Moon Harbor", 6), 10102, 1, 0, 0f);

        final HistoryManagerActivity manager = Robolectric.buildActivity(HistoryManagerActivity.class).setup().get();
        waitFor(() -> rowTitles(manager).size() == 2);
        assertEquals(Arrays.asList("Moon Harbor", "The Lantern Keeper"), rowTitles(manager));

        deleteRow(manager, "Moon Harbor");
        assertNull(HistoryDao.getComicDetail(app, 101));
        assertEquals(1, BookHistoryProvider.getHistoryList().size());
    }
}
