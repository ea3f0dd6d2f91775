package com.sysato.comic.apps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravovio.util.PrefsUtil;
import com.bravovio.web.ResponseData;
import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.UserSession;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Signs in against the backend replacement, waits on the main looper, and reads the texts a
 * screen shows.
 */
public final class DetailTestSupport {
    private DetailTestSupport() {
    }

    /**
     * What the application and the phone provide before a screen opens, each only if not there
     * yet: the preferences helper, the Facebook SDK, Fresco (the screens show covers in Fresco
     * views), and no music service to bind.
     */
    public static void initApp() {
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        // Robolectric runs no bound services: the audio bubble's media browser (FloatButtonActivity)
        // is told the music service can't be bound, as when it is not running.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.media.browse.MediaBrowserService");
        // On a phone the Facebook SDK starts from its own content provider; the analytics calls
        // of the comment screens need it started.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("0");
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        }
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication());
        }
    }

    /** Registers an account, logs in and keeps its token where the screens look for it. */
    public static void logIn(String account) throws Exception {
        BackendTestSupport.Answer registered = new BackendTestSupport.Answer();
        PassportApi.register(account, "secret-1", registered);
        registered.await();
        BackendTestSupport.Answer loggedIn = new BackendTestSupport.Answer();
        PassportApi.login(account, "secret-1", loggedIn);
        ResponseData response = loggedIn.await();
        LoginResult login = (LoginResult) response.data;
        assertTrue(login.isSuccess());
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), login.access_token);
    }

    /**
     * A screen resumed by an earlier test in this JVM stays the current instance until the app
     * exits; this leaves none alive, as after a fresh start.
     */
    public static void noScreenAlive() throws Exception {
        Field current = ComicBaseActivity.class.getDeclaredField("currentInstance");
        current.setAccessible(true);
        current.set(null, null);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static List<String> texts(android.app.Activity activity) {
        List<String> out = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // what is typed into an input is not what the screen shows from the server
        if (view instanceof TextView && !(view instanceof EditText)) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The clickable row (a direct child of a list) that holds the given text. */
    public static View findRowWithText(View view, String text) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> rowTexts = new ArrayList<>();
                collect(list.getChildAt(i), rowTexts);
                if (rowTexts.contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRowWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
