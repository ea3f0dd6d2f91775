package analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bravovio.util.PrefsUtil;
import com.facebook.FacebookSdk;
import com.sysato.comic.logics.api.BackendTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.AdRoutes;

/**
 * An analytics event goes out through LogDispatcher to its three sinks; the app's own sink posts
 * it to the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogDispatcherTest {

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
        AdRoutes.clear();
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtil.init(app);
        // what the SDK's own init provider does at start-up (com.facebook.internal.FacebookInitProvider)
        FacebookSdk.setApplicationId(app.getString(com.book.fiction.R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(app);
    }

    @After
    public void tearDown() {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void trackedEventReachesTheReplacement() throws InterruptedException {
        LogDispatcher.reportGenericAd(RuntimeEnvironment.getApplication(), "banner", "1kxun", "show");
        long end = System.currentTimeMillis() + 10000;
        while (AdRoutes.events().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no event reached the replacement", !AdRoutes.events().isEmpty());
        String event = AdRoutes.events().get(0);
        assertTrue(event, event.contains("\"type\":\"banner\"") && event.contains("1kxun") && event.contains("\"device\""));
    }
}
