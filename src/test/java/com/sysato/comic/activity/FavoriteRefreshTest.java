package com.sysato.comic.activity;

import static com.sysato.comic.activity.BookcaseTestSupport.title;
import static com.sysato.comic.activity.BookcaseTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.WelcomeActivity;
import com.sysato.comic.db.ComicFavoriteProvider;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.receiver.ComicReceiver;
import com.sysato.comic.service.ComicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The favourite-update refresh: the alarm's broadcast starts ComicService, which asks the backend
 * replacement for the favourites' episode counts, marks the grown ones new and posts one
 * notification; tapping it opens the bookcase.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRefreshTest {

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
        BookcaseTestSupport.providers();
    }

    @After
    public void tearDown() {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void refreshNotifiesUpdatedFavouritesAndSetsTheNextAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // stored with 3 episodes, the replacement has 6; the book is up to date
        FavoriteManager.addFavorite(host, title(101, 1, "Moon Harbor", 3));
        FavoriteManager.addFavorite(host, title(301, 3, "The Lantern Keeper", 5));

        new ComicReceiver().onReceive(app, new Intent("com.book.fiction.intent_refresh_data_receiver"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ComicService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ComicService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(1000) != null);
        Notification notification = shadowOf(notifications).getNotification(1000);
        assertEquals("Moon Harbor updated to 6 episodes;",
                notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        ComicDetailResult.ComicDetail stored = ComicFavoriteProvider.getFavorites().get(0);
        assertEquals(101, stored.comicId);
        assertEquals(6, stored.episodesCount);
        assertEquals(1, stored.isNew);

        // the next refresh is due in 12 hours
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 11 * 3600 * 1000L);

        // tapping the notification opens the favourites of the bookcase, through the start screen
        // when no screen of the app is alive
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        new ComicReceiver().onReceive(app, tap);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (ComicBaseActivity.getCurrentInstance() == null) {
            assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(0, next.getIntExtra("favorite_comic_notify_tag", -1));
        } else {
            assertEquals(BookCaseActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(BookCaseActivity.TYPE_FAVORITE, next.getIntExtra("type", -1));
        }
    }
}
