package com.sysato.comic.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bravovio.web.ResponseData;
import com.sysato.comic.audio.models.AudioBundleHelper;
import com.sysato.comic.audio.playback.PlaybackController;
import com.sysato.comic.audio.playback.PlaybackErrorCode;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.cache.EpisodeCache;
import app.context.SdkConfig;
import backend.BackendServer;

/**
 * The audio-book service against the backend replacement: an episode plays from the address the
 * replacement gives, next goes on to the following one, and a paid episode is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    // the replacement's audio book "Night Train Stories": parts 40101..40105, from the 4th on paid
    private static final int BOOK = 401;

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MediaControllerCompat controller;
    private MediaSessionCompat.Callback session;

    @Before
    public void setUp() throws Exception {
        DetailTestSupport.initApp();
        BackendTestSupport.startBackend();
        SdkConfig.wifiConnected = true;
        // every address "plays" for 60 s, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // the state is read through a controller on the session, as the screens do
        controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(), service.getSessionToken());
        // Robolectric's framework MediaController does not pass transport commands on to the
        // session, so they go to the session's callback directly
        Field field = MusicService.class.getDeclaredField("playbackController");
        field.setAccessible(true);
        session = ((PlaybackController) field.get(service)).getSessionCallback();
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
        session.onPlayFromMediaId("TEMP_MEDIA_ID", AudioBundleHelper.createDetailArgs(1, detail()));
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(DataSource.toDataSource(BackendServer.baseUrl() + "/media/audio/40101.wav"), lastSource());

        session.onPause();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);

        session.onSkipToNext();
        final DataSource next = DataSource.toDataSource(BackendServer.baseUrl() + "/media/audio/40102.wav");
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING && next.equals(lastSource()));
    }

    @Test
    public void paidEpisodeIsRefusedForANewAccount() throws Exception {
        String account = "listener" + System.nanoTime() + "@mail.example";
        BackendTestSupport.Answer registered = new BackendTestSupport.Answer();
        PassportApi.register(account, "secret-1", registered);
        registered.await();
        BackendTestSupport.Answer loggedIn = new BackendTestSupport.Answer();
        PassportApi.login(account, "secret-1", loggedIn);
        ResponseData response = loggedIn.await();
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(),
                ((LoginResult) response.data).access_token);

        session.onPlayFromMediaId("TEMP_MEDIA_ID", AudioBundleHelper.createDetailArgs(4, detail()));
        waitFor(() -> state() == PlaybackStateCompat.STATE_ERROR);
        assertEquals(PlaybackErrorCode.NEED_PAY.getCode(), controller.getPlaybackState().getErrorCode());
        assertTrue("nothing was played", players.isEmpty());
    }

    @Test
    public void listenTimeIsReportedWhenPlaybackStops() throws Exception {
        session.onPlayFromMediaId("TEMP_MEDIA_ID", AudioBundleHelper.createDetailArgs(1, detail()));
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // the uploader counts whole seconds of the wall clock
        Thread.sleep(2100);

        session.onStop();
        waitFor(() -> BackendServer.playedSeconds(40101) >= 2);
    }
}
