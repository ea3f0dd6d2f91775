package com.sysato.comic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bravovio.util.PrefsUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.logics.api.BackendTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.AdRoutes;

/**
 * A "common" FCM data message becomes a notification; its tap goes through ComicReceiver, which
 * reports the push and opens the link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushMessageTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
        AdRoutes.clear();
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        DetailTestSupport.noScreenAlive();
    }

    @After
    public void tearDown() {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void dataMessageWithALinkShowsTheNotificationAndItsTapOpensTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SelfFireBaseMessageService service = Robolectric.buildService(SelfFireBaseMessageService.class).create().get();
        String link = "truecolor.manga://ranking";
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "common")
                .addData("title", "New chapter")
                .addData("description", "Moon Harbor chapter 7 is out")
                .addData("message_id", "77")
                .addData("click_url", link)
                .build());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1499);
        assertNotNull("no notification", notification);
        assertEquals("New chapter", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)));
        assertEquals("Moon Harbor chapter 7 is out", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));

        // the tap: the notification's broadcast goes to ComicReceiver (declared in the manifest),
        // which reports the push and, with no screen open, starts the app at WelcomeActivity
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(link, tap.getStringExtra("push_message_url"));
        assertEquals("com.sysato.comic.receiver.ComicReceiver", tap.getComponent().getClassName());
        app.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull("the tap opened nothing", opened);
        assertEquals("com.sysato.comic.apps.WelcomeActivity", opened.getComponent().getClassName());
        assertEquals(link, opened.getStringExtra("push_message_url"));

        long end = System.currentTimeMillis() + 10000;
        while (!trackIndexSeen() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the push report did not reach the replacement", trackIndexSeen());
    }

    private static boolean trackIndexSeen() {
        return AdRoutes.requests().contains("/api/track/index");
    }
}
