package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConfig;
import app.context.SdkConfig;
import app.melsano.MelsaNo;

import com.book.fiction.R;
import com.sysato.comic.activity.GuideActivity;
import com.sysato.comic.activity.NewUserRecommendActivity;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.community.activity.LiveKoreaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start path: the manifest's application, the launcher's hand-on and a truecolor.manga link
 * through the exported ActionActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Before
    public void noScreenAlive() throws Exception {
        DetailTestSupport.noScreenAlive();
    }

    private static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs WelcomeActivity with the intent and returns the intent it hands on. */
    private static Intent runWelcome(Intent launch) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void startUpCreatesComicApps() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ComicApps);
        // Set as the last step of ComicApps.onCreate.
        assertTrue(ComicApps.appStartTime > 0);
    }

    @Test
    public void welcomeHandsOnToGuideOnFirstRun() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("push_message_url", "truecolor.manga://home");
        Intent next = runWelcome(launch);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        // The launch intent's extras go on with it.
        assertEquals("truecolor.manga://home", next.getStringExtra("push_message_url"));
    }

    @Test
    public void welcomeHandsOnToHomeOnceTheGenderIsPicked() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.setIsFirstRun(app, false);
        PrefsHelper.setNeedShowGenderHint(app, false);
        Intent next = runWelcome(new Intent(Intent.ACTION_MAIN).putExtra("favorite_comic_notify_tag", 3));
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("favorite_comic_notify_tag", -1));
    }

    @Test
    public void homeLinkThroughActionActivityReachesHome() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.setIsFirstRun(app, false);
        PrefsHelper.setNeedShowGenderHint(app, false);

        // ActionActivity passes the link to ComicReceiver; with no screen alive it starts Welcome.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("truecolor.manga://home"));
        Robolectric.buildActivity(ActionActivity.class, link).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent welcome = nextStarted();
        assertNotNull(welcome);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        // Welcome hands the link on to Home, whose start hands it to handleUrl.
        Intent home = runWelcome(welcome);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("truecolor.manga://home", home.getStringExtra("push_message_url"));

        // The router sends truecolor.manga://home to HomeActivity.
        new com.sysato.comic.logics.UrlActionHandler().handle(app, Uri.parse("truecolor.manga://home"), null, null);
        Intent routed = nextStarted();
        assertEquals(HomeActivity.class.getName(), routed.getComponent().getClassName());
    }

    @Test
    public void appLinkWithoutAHostIsLeftToTheNextHandler() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(new com.sysato.comic.logics.UrlActionHandler().handle(app, Uri.parse("truecolor.manga:home"), null, null));
    }

    @Test
    public void guideSavesThePickedGenderAndHandsOnToHome() {
        Application app = RuntimeEnvironment.getApplication();
        DetailTestSupport.initApp();
        Intent launch = new Intent().putExtra("push_message_url", "truecolor.manga://home");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        guide.findViewById(R.id.user_gender_women).performClick();
        assertEquals(2, PrefsHelper.getUserGender(app));
        assertFalse(PrefsHelper.isNeedShowGenderHint(app));
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("truecolor.manga://home", next.getStringExtra("push_message_url"));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void newUserSeesTheOfferedComicsThenSkipsToHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendTestSupport.startBackend();
        try {
            DetailTestSupport.initApp();
            SdkConfig.androidId = "test-device";
            PrefsHelper.setIsFirstRun(app, false);
            PrefsHelper.setNeedShowGenderHint(app, false);
            PrefsHelper.setUserGender(app, 1);
            // a fresh install, not signed in: Home asks the server once whether the user is new
            assertEquals(AppConfig.stateError, PrefsHelper.getNewUserFlag(app));
            Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
            DetailTestSupport.waitFor(() -> PrefsHelper.getNewUserFlag(app) == AppConfig.stateNormal);
            // so the next start offers the new user's comics
            Intent next = runWelcome(new Intent(Intent.ACTION_MAIN));
            assertEquals(NewUserRecommendActivity.class.getName(), next.getComponent().getClassName());

            NewUserRecommendActivity recommend = Robolectric.buildActivity(NewUserRecommendActivity.class, next).setup().get();
            RecyclerView list = recommend.findViewById(R.id.recommend_list);
            // The bottom bar shows once the replacement's comics are listed, all picked at first.
            DetailTestSupport.waitFor(() -> recommend.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
            assertTrue(list.getAdapter().getItemCount() > 1);
            assertTrue(recommend.findViewById(R.id.favorite).isClickable());
            recommend.findViewById(R.id.skip).performClick();
            Intent home = shadowOf(recommend).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            assertTrue(recommend.isFinishing());
        } finally {
            BackendTestSupport.stopBackend();
        }
    }

    @Test
    public void appLinksOpenOutsideAndRouterLinksOpenTheirScreens() {
        // The handlers get the screen that opened the link.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // outhttp(s) links fall through the app's handlers to AppLinkHandler, which opens the plain
        // web address outside the app.
        MelsaNo.open(screen, Uri.parse("outhttps://example.com/page"), null);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/page", web.getDataString());

        // UriRouter, registered as the app starts, takes the truecolor-kankan links.
        MelsaNo.open(screen, Uri.parse("truecolor-kankan://korean/live"), null);
        assertEquals(LiveKoreaActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
