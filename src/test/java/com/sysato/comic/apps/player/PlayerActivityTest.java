package com.sysato.comic.apps.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.apps.DownloadSelectActivity;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.player.VideoSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.cache.EpisodeCache;
import app.context.SdkConfig;
import app.player.util.PlayerPrefs;
import backend.BackendServer;

/**
 * The video player against the backend replacement: an episode plays from the address the
 * replacement gives, next plays the following one, as does an episode picked from the
 * select-episode list, the previous-track key goes back one segment of a segmented episode, a
 * paid episode waits behind its purchase panel, the title bar's download entry opens the
 * download selection, and a comment of one's own is deleted from the comments page. An episode
 * picked while the episode cache is empty plays once its page is loaded, a paused episode stays
 * paused when the player comes back, and a change of decoder mode puts the new render view where
 * the old one was.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    // the replacement's video "Harbor Lights": episodes 20101..20104, the 4th paid
    private static final int VIDEO = 201;

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    // a player left running would go on creating media players into the next test's list
    private static final List<ActivityController<PlayerActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        DetailTestSupport.initApp();
        BackendTestSupport.startBackend();
        SdkConfig.networkConnected = true;
        // the one-time gesture guide would hold playback back until it is tapped
        PlayerPrefs.setShowTips(RuntimeEnvironment.getApplication(), false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        for (ActivityController<PlayerActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), null);
        EpisodeCache.clearAll();
        BackendTestSupport.stopBackend();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** As a truecolor.manga://videos link does: the detail is fetched, then the player opened. */
    private static PlayerActivity open(int episodeIndex) throws Exception {
        PlayerActivity activity = openWithoutSurface(episodeIndex);
        surfaceAppears(activity);
        return activity;
    }

    private static PlayerActivity openWithoutSurface(int episodeIndex) throws Exception {
        BackendTestSupport.Answer detail = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(VIDEO, true, 0, detail);
        assertTrue(((ComicDetailResult) detail.await().data).isSuccess());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("detail_id", VIDEO);
        intent.putExtra("episode_id", episodeIndex);
        intent.putExtra("extra_video_id", -1);
        intent.putExtra("extra_episode_id", episodeIndex);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent);
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        PlayerActivity activity = controller.setup().get();
        opened.add(controller);
        return activity;
    }

    /** Robolectric's SurfaceView gets no surface by itself: it comes, as on a phone once laid out. */
    private static void surfaceAppears(PlayerActivity activity) {
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.surface_container)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 608);
        }
    }

    private DataSource lastSource() {
        return players.isEmpty() ? null : players.get(players.size() - 1).getDataSource();
    }

    private boolean playing() {
        return !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private static DataSource video(int episodeId) {
        return DataSource.toDataSource(BackendServer.baseUrl() + "/media/video/" + episodeId + ".wav");
    }

    @Test
    public void episodePlaysFromTheReplacement() throws Exception {
        open(0);
        waitFor(() -> playing() && video(20101).equals(lastSource()));
    }

    @Test
    public void backBeforePlaybackLeavesThePlayer() throws Exception {
        // with no surface yet nothing plays
        PlayerActivity activity = openWithoutSurface(0);
        // no exit prompt before playback: the player leaves, its release handed to the player thread
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextPlaysTheNextEpisode() throws Exception {
        PlayerActivity activity = open(0);
        waitFor(() -> playing() && video(20101).equals(lastSource()));

        activity.findViewById(R.id.next_btn).performClick();
        waitFor(() -> playing() && video(20102).equals(lastSource()));
    }

    @Test
    public void episodePickedFromTheSelectEpisodeListPlays() throws Exception {
        PlayerActivity activity = open(0);
        waitFor(() -> playing() && video(20101).equals(lastSource()));

        activity.findViewById(R.id.player_select_episode).performClick();
        View list = activity.findViewById(R.id.fl_tools_container);
        waitFor(() -> DetailTestSupport.findRowWithText(list, "Episode 2") != null);
        DetailTestSupport.findRowWithText(list, "Episode 2").performClick();
        waitFor(() -> playing() && video(20102).equals(lastSource()));
    }

    @Test
    public void previousKeyInASegmentedEpisodePlaysTheSegmentBefore() throws Exception {
        // a site whose script gives the episode in three segments, one url a line
        BackendTestSupport.Answer sites = new BackendTestSupport.Answer();
        HttpApi.fetchVideoSiteDefault(VIDEO, 0, false, sites);
        String media = BackendServer.baseUrl() + "/media/video/";
        ((VideoSite) sites.await().data).sites[0].script = media + "20101.wav 60\n"
                + media + "20102.wav 60\n" + media + "20103.wav 60";
        PlayerActivity activity = open(0);
        waitFor(() -> playing() && video(20101).equals(lastSource()));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        waitFor(() -> playing() && video(20102).equals(lastSource()));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        waitFor(() -> playing() && video(20101).equals(lastSource()));
    }

    @Test
    public void episodePickedAfterALoginEmptiedTheEpisodeCachePlays() throws Exception {
        PlayerActivity activity = open(0);
        waitFor(() -> playing() && video(20101).equals(lastSource()));
        ViewPager pages = activity.findViewById(R.id.detail_view_pager);
        pages.setCurrentItem(1);
        waitFor(() -> DetailTestSupport.texts(activity).contains("Episode 3"));
        View episode3 = DetailTestSupport.findRowWithText(pages, "Episode 3");

        // a login in the player stores the new profile, which empties the episode cache; the
        // episodes page still lists them, so the pick loads its page first
        DetailTestSupport.logIn("picker" + System.nanoTime() + "@mail.example");
        try {
            BackendTestSupport.Answer profile = new BackendTestSupport.Answer();
            HttpApi.fetchUserProfileAll(profile);
            PrefsHelper.updateUserProfile(activity, ((UserProfileResult) profile.await().data).data);
            episode3.performClick();
            waitFor(() -> playing() && video(20103).equals(lastSource()));
        } finally {
            PrefsHelper.clearUserData(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void pausedEpisodeStaysPausedWhenThePlayerComesBack() throws Exception {
        PlayerActivity activity = open(0);
        waitFor(() -> playing() && video(20101).equals(lastSource()));
        activity.findViewById(R.id.play_btn).performClick();
        waitFor(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.PAUSED);

        // another screen comes over the player and goes again
        opened.get(opened.size() - 1).pause().stop().restart().resume();
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(players.size() - 1).getState());
    }

    @Test
    public void renderViewOfANewDecoderModeTakesTheOldOnesPlace() throws Exception {
        // with gapless playback set, a one-url episode plays in one decoder mode and a segmented
        // one in the other
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("truecolor_player_preference", Context.MODE_PRIVATE);
        settings.edit().putBoolean("player_gapless", true).commit();
        try {
            // the sites are kept a while: the first episode gets its one url back whatever an
            // earlier case gave it, the second comes in two segments
            String media = BackendServer.baseUrl() + "/media/video/";
            BackendTestSupport.Answer firstSites = new BackendTestSupport.Answer();
            HttpApi.fetchVideoSiteDefault(VIDEO, 0, false, firstSites);
            ((VideoSite) firstSites.await().data).sites[0].script = media + "20101.wav";
            BackendTestSupport.Answer sites = new BackendTestSupport.Answer();
            HttpApi.fetchVideoSiteDefault(VIDEO, 1, false, sites);
            ((VideoSite) sites.await().data).sites[0].script = media + "20102.wav 60\n" + media + "20103.wav 60";
            PlayerActivity activity = open(0);
            waitFor(() -> playing() && video(20101).equals(lastSource()));
            ViewGroup surfaces = activity.findViewById(R.id.surface_container);
            View first = surfaces.getChildAt(0);

            activity.findViewById(R.id.next_btn).performClick();
            waitFor(() -> surfaces.getChildCount() == 1 && surfaces.getChildAt(0) != first);
            surfaceAppears(activity);
            waitFor(() -> playing() && video(20102).equals(lastSource()));
        } finally {
            settings.edit().remove("player_gapless").commit();
        }
    }

    @Test
    public void paidEpisodeWaitsBehindItsPanelForANewUser() throws Exception {
        PlayerActivity activity = open(3);
        View panel = activity.findViewById(R.id.player_dialog_purchase_content);
        // the sites come while the purchase check runs; the episode waits, unplayed, behind its panel
        waitFor(() -> panel.getVisibility() == View.VISIBLE && video(20104).equals(lastSource())
                && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.PREPARED);
        assertNull("no address error over the panel",
                activity.getSupportFragmentManager().findFragmentByTag("get_video_url_error_dialog_tag"));
    }

    @Test
    public void downloadEntryOpensTheDownloadSelection() throws Exception {
        DetailTestSupport.logIn("viewer" + System.nanoTime() + "@mail.example");
        PlayerActivity activity = open(0);
        waitFor(() -> activity.findViewById(R.id.menu_detail_activity_download) != null);
        View download = activity.findViewById(R.id.menu_detail_activity_download);
        assertTrue("the download entry shows", download.isShown());
        download.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadSelectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(VIDEO, ((ComicDetailResult.ComicDetail) started.getSerializableExtra("download_detail_info")).comicId);
    }

    @Test
    public void ownCommentDeletedInThePlayerLeavesTheList() throws Exception {
        DetailTestSupport.logIn("commenter" + System.nanoTime() + "@mail.example");
        BackendTestSupport.Answer profile = new BackendTestSupport.Answer();
        HttpApi.fetchUserProfileAll(profile);
        PrefsHelper.setUserId(RuntimeEnvironment.getApplication(), ((UserProfileResult) profile.await().data).data.userId);
        BackendTestSupport.Answer posted = new BackendTestSupport.Answer();
        HttpApi.postCommentContent(VIDEO, "Posted to be deleted", posted);
        assertEquals("success", ((PostResult) posted.await().data).status);
        try {
            PlayerActivity activity = open(0);
            // the comments page lists it with its option menu, whose delete takes it away
            ((ViewPager) activity.findViewById(R.id.detail_view_pager)).setCurrentItem(2);
            waitFor(() -> DetailTestSupport.texts(activity).contains("Posted to be deleted"));
            View row = DetailTestSupport.findRowWithText(activity.getWindow().getDecorView(), "Posted to be deleted");
            row.findViewById(R.id.iv_menu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.option_delete));
            waitFor(() -> !DetailTestSupport.texts(activity).contains("Posted to be deleted"));
        } finally {
            PrefsHelper.setUserId(RuntimeEnvironment.getApplication(), -1);
        }
    }
}
