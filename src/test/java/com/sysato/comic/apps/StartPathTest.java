package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sysato.comic.activity.GuideActivity;
import com.sysato.comic.logics.PrefsHelper;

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
}
