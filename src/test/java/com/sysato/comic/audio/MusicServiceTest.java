package com.sysato.comic.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.sysato.comic.activity.AudioBookActivity;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.audio.models.AudioBundleHelper;
import com.sysato.comic.audio.notification.MediaNotificationReceiver;
import com.sysato.comic.audio.playback.PlaybackController;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.cache.EpisodeCache;
import app.context.SdkConfig;
import backend.BackendServer;

/**
 * The audio-book service against the backend replacement: an episode plays from the address the
 * replacement gives, next goes on to the following one, and a paid episode is refused; the
 * audio-book screen opened from the detail screen plays its part and offers a paid one for sale.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    // the replacement's audio book "Night Train Stories": parts 40101..40105, from the 4th on paid
    private static final int BOOK = 401;

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MusicService service;
    private MediaControllerCompat controller;
    private MediaSessionCompat.Callback sessionCallback;
    private PlaybackController playbackController;

    @Before
    public void setUp() throws Exception {
        DetailTestSupport.initApp();
        BackendTestSupport.startBackend();
        SdkConfig.networkConnected = true;
        // every address "plays" for 60 s, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service = Robolectric.buildService(MusicService.class).create().get();
        // the state is read through a controller on the session, as the screens do
        controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(), service.getSessionToken());
        // Robolectric's framework MediaController does not pass transport commands on to the
        // session, so they go to the session's callback directly
        Field field = MusicService.class.getDeclaredField("playbackController");
        field.setAccessible(true);
        playbackController = (PlaybackController) field.get(service);
        sessionCallback = playbackController.getSessionCallback();
    }

    @After
    public void tearDown() {
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), null);
        EpisodeCache.clearAll();
        BackendTestSupport.stopBackend();
    }

    private static ComicDetailResult.ComicDetail detail() throws Exception {
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(BOOK, true, 0, answer);
        ComicDetailResult result = (ComicDetailResult) answer.await().data;
        assertTrue(result.isSuccess());
        return result.detail;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    private int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    private DataSource lastSource() {
        return players.isEmpty() ? null : players.get(players.size() - 1).getDataSource();
    }

    @Test
    public void episodePlaysFromTheReplacementAndNextGoesOn() throws Exception {
        sessionCallback.onPlayFromMediaId("TEMP_MEDIA_ID", AudioBundleHelper.createDetailArgs(1, detail()));
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(DataSource.toDataSource(BackendServer.baseUrl() + "/media/audio/40101.wav"), lastSource());

        sessionCallback.onPause();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);

        sessionCallback.onSkipToNext();
        final DataSource next = DataSource.toDataSource(BackendServer.baseUrl() + "/media/audio/40102.wav");
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING && next.equals(lastSource()));
    }

    /** The audio-book screen of a part tapped on the detail screen, on the running service. */
    private AudioBookActivity openFromDetail(String title) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("detail_id", BOOK);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        ((ViewPager) detail.findViewById(R.id.detail_view_pager)).setCurrentItem(1);
        DetailTestSupport.waitFor(() -> DetailTestSupport.texts(detail).contains(title));
        // the episode list drops a tap within 500 ms of the one before (AppUtils.isFastClick)
        Thread.sleep(600);
        DetailTestSupport.findRowWithText(detail.getWindow().getDecorView(), title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent part = shadowOf(detail).getNextStartedActivity();
        assertEquals(AudioBookActivity.class.getName(), part.getComponent().getClassName());

        // the screen's media browser binds the running service, as on a phone
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)));
        ActivityController<AudioBookActivity> screen = Robolectric.buildActivity(AudioBookActivity.class, part).create();
        MediaControllerCompat.setMediaController(screen.get(), passingCommandsOn(screen.get()));
        return screen.start().postCreate(null).resume().visible().get();
    }

    @Test
    public void partOpenedFromTheDetailPlaysInTheAudioBookScreen() throws Exception {
        AudioBookActivity screen = openFromDetail("Part 1");
        // the screen starts the part on its own, from the replacement's address
        final DataSource first = DataSource.toDataSource(BackendServer.baseUrl() + "/media/audio/40101.wav");
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING && first.equals(lastSource()));
        List<String> texts = DetailTestSupport.texts(screen);
        assertTrue(texts.toString(), texts.contains("Night Train Stories") && texts.contains("Part 1"));

        screen.findViewById(R.id.audio_next).performClick();
        final DataSource next = DataSource.toDataSource(BackendServer.baseUrl() + "/media/audio/40102.wav");
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING && next.equals(lastSource()));
    }

    @Test
    public void paidPartShowsThePurchasePanelForANewAccount() throws Exception {
        DetailTestSupport.logIn("listener" + System.nanoTime() + "@mail.example");
        // its gift read coupon went on a comic chapter: none is left for this part
        BackendTestSupport.Answer used = new BackendTestSupport.Answer();
        HttpApi.fetchUserReadCoupon(10104, used);
        used.await();
        AudioBookActivity screen = openFromDetail("Part 4");
        waitFor(() -> state() == PlaybackStateCompat.STATE_ERROR);
        // Robolectric's session hands its extras to no controller: the screen's gets them here
        MediaController screenController = (MediaController) MediaControllerCompat.getMediaController(screen).getMediaController();
        for (MediaController.Callback callback : shadowOf(screenController).getCallbacks()) {
            callback.onExtrasChanged(sessionExtras());
        }
        View panel = screen.findViewById(R.id.audio_book_purchase_layout);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // the prices stand beside words that tell what they buy
        assertEquals("Unlock with coins", ((TextView) panel.findViewById(R.id.purchase_mili_title)).getText().toString());
        assertEquals("Buy all", ((TextView) panel.findViewById(R.id.purchase_all_pack_title)).getText().toString());
        assertTrue("nothing was played", players.isEmpty());
    }

    /**
     * A controller on the service's session for the screen: Robolectric's framework MediaController
     * hands its transport commands to no session, so here they go on to the session's callback.
     */
    private MediaControllerCompat passingCommandsOn(Context context) throws Exception {
        MediaControllerCompat compat = new MediaControllerCompat(context, service.getSessionToken());
        InvocationHandler toSession = (proxy, method, args) -> {
            switch (method.getName()) {
                case "playFromMediaId": sessionCallback.onPlayFromMediaId((String) args[1], (Bundle) args[2]); break;
                case "play": sessionCallback.onPlay(); break;
                case "pause": sessionCallback.onPause(); break;
                case "next": sessionCallback.onSkipToNext(); break;
                case "previous": sessionCallback.onSkipToPrevious(); break;
                case "seekTo": sessionCallback.onSeekTo((Long) args[1]); break;
                default:
            }
            Class<?> type = method.getReturnType();
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        };
        Field binder = MediaController.class.getDeclaredField("mSessionBinder");
        binder.setAccessible(true);
        binder.set(compat.getMediaController(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISessionController.class}, toSession));
        return compat;
    }

    @Test
    public void swipingThePausedNotificationAwayRemovesIt() throws Exception {
        sessionCallback.onPlayFromMediaId("TEMP_MEDIA_ID", AudioBundleHelper.createDetailArgs(1, detail()));
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // Robolectric's session hands its extras to no controller: the notification's gets them here
        Field receiver = MusicService.class.getDeclaredField("notificationReceiver");
        receiver.setAccessible(true);
        Field receiverController = MediaNotificationReceiver.class.getDeclaredField("mediaController");
        receiverController.setAccessible(true);
        MediaControllerCompat notificationController = (MediaControllerCompat) receiverController.get(receiver.get(service));
        shadowOf((MediaController) notificationController.getMediaController()).setExtras(sessionExtras());
        sessionCallback.onPause();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(412) != null);

        // what the system sends when the user swipes the notification away
        shadowOf(notifications).getNotification(412).deleteIntent.send();
        waitFor(() -> shadowOf(notifications).getNotification(412) == null);
    }

    @Test
    public void listenTimeIsReportedWhenPlaybackStops() throws Exception {
        sessionCallback.onPlayFromMediaId("TEMP_MEDIA_ID", AudioBundleHelper.createDetailArgs(1, detail()));
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // the uploader counts whole seconds of the wall clock
        Thread.sleep(2100);

        sessionCallback.onStop();
        waitFor(() -> BackendServer.playedSeconds(40101) >= 2);
    }

    // the extras the playback controller has set on the session
    private Bundle sessionExtras() throws Exception {
        Field extras = PlaybackController.class.getDeclaredField("mExtraBundle");
        extras.setAccessible(true);
        return (Bundle) extras.get(playbackController);
    }
}
