package com.sysato.comic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravovio.util.PrefsUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.layouts.push.PushMessageView;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult.PushMessageItem;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult.PushMessageItemContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.AdRoutes;

/**
 * A "common" FCM data message becomes a notification; its tap goes through ComicReceiver, which
 * reports the push and opens the link. A top-bar message row (PushMessageView) is cut to fit and
 * takes a tap on its arrow as a tap on the row.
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void topBarMessageTooWideWithTwoCuttablePiecesCutsTheFirstToFit() {
        // a link item's row, 260 px for text on the 320 px screen: "Moon Harbor" and the news are
        // both cuttable and together too wide; the news alone fits
        PushMessageItem item = topBarItem("truecolor.manga://ranking");
        String news = " chapter 7 is out now with the keeper";
        item.contents = new PushMessageItemContent[] {piece("Moon Harbor"), piece(news)};
        PushMessageView row = new PushMessageView(RuntimeEnvironment.getApplication());
        row.setIcon(item);
        row.setContents(item.contents, item.textColor);

        String shown = ((TextView) row.getChildAt(0)).getText().toString();
        assertTrue(shown, shown.endsWith("..." + news));
        String kept = shown.substring(0, shown.length() - news.length() - 3);
        assertTrue(shown, !kept.isEmpty() && "Moon Harbor".startsWith(kept) && !kept.equals("Moon Harbor"));
    }

    @Test
    public void tapOnTheArrowOfALinkMessageOpensItsRow() {
        PushMessageItem item = topBarItem("truecolor.manga://ranking");
        item.contents = new PushMessageItemContent[] {piece("See this week's ranking")};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushMessageView row = new PushMessageView(activity);
        row.setIcon(item);
        row.setContents(item.contents, item.textColor);
        row.setTag(item);
        final PushMessageItem[] clicked = new PushMessageItem[1];
        row.setClickListener(message -> clicked[0] = message);
        activity.setContentView(row);
        shadowOf(Looper.getMainLooper()).idle();

        View arrow = row.getChildAt(1);
        float x = arrow.getLeft() + arrow.getWidth() / 2f;
        float y = arrow.getTop() + arrow.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("the tap on the arrow did not reach the row", item, clicked[0]);
    }

    private static PushMessageItem topBarItem(String link) {
        PushMessageItem item = new PushMessageItem();
        item.id = 1;
        item.clickUrl = link;
        item.closeable = true;
        item.textColor = "#333333";
        return item;
    }

    private static PushMessageItemContent piece(String text) {
        PushMessageItemContent content = new PushMessageItemContent();
        content.text = text;
        content.ellipsis = true;
        return content;
    }

    private static boolean trackIndexSeen() {
        return AdRoutes.requests().contains("/api/track/index");
    }
}
