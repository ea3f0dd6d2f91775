package com.sysato.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.bravovio.web.HostTable;
import com.bravovio.web.ResponseData;
import com.sysato.comic.apps.LoginActivity;
import com.sysato.comic.apps.WebViewActivity;
import com.sysato.comic.audio.MusicService;
import com.sysato.comic.logics.AccountSession;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.UserSession;
import com.sysato.community.activity.ForumPostsActivity;
import com.sysato.community.activity.ForumVideosActivity;
import com.sysato.community.activity.GameLiveActivity;
import com.sysato.community.activity.GameLiveRoomsActivity;
import com.sysato.community.activity.LiveKoreaActivity;
import com.sysato.community.activity.LiveKoreaListActivity;
import com.sysato.community.activity.SendPostsActivity;
import com.sysato.community.fragment.SendPostFragment;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.bootstrap.ModuleBridge;
import app.melsano.MelsaNo;
import backend.BackendServer;
import backend.CommunityRoutes;

/**
 * The community screens and the web view against the backend replacement: links of the
 * truecolor-kankan and zhanqi-live schemes, a channel's posts, writing a post (signed in or not,
 * with a picked photo), the photo viewer and a web page.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityScreensTest {

    private Activity host;

    @Before
    public void setUp() {
        // No media service runs here: the float button's MediaBrowser (WebViewActivity) stays unconnected.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class));
        BackendServer.start(0);
        // BackendServer.start registers them as well; a second registration changes nothing
        CommunityRoutes.register();
        HostTable.setOverride(BackendServer.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The application's start registers the routes with its login hooks.
        if (ModuleBridge.getProvider() == null) {
            ModuleBridge.init(app, new AccountSession(app));
        }
        UserSession.getInstance().setAccessToken(app, null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        HostTable.setOverride(null);
        BackendServer.stop();
    }

    @Test
    public void morepostsLinkOpensTheChannelWithItsPosts() throws Exception {
        MelsaNo.openString(host, "truecolor-kankan://moreposts/1");
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(ForumPostsActivity.class.getName(), opened.getComponent().getClassName());
        Activity channel = Robolectric.buildActivity(ForumPostsActivity.class, opened).setup().get();
        waitForText(channel, "Moon Harbor chapter 12 theories");
        // the title follows the channel list of the replacement
        waitForText(channel, "Comics");
    }

    @Test
    public void morepostsLinkWithoutAChannelOpensNothing() throws Exception {
        MelsaNo.openString(host, "truecolor-kankan://moreposts");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(!host.isFinishing());
    }

    @Test
    public void postWrittenAfterLoginShowsInItsChannel() throws Exception {
        logIn("poster-1");
        Activity channel = Robolectric.buildActivity(ForumPostsActivity.class,
                new Intent().putExtra("forum_posts_activity_id_key", 2)).setup().get();
        channel.findViewById(R.id.fab).performClick();
        Intent write = shadowOf(channel).getNextStartedActivity();
        assertEquals(SendPostsActivity.class.getName(), write.getComponent().getClassName());

        final SendPostsActivity editor = Robolectric.buildActivity(SendPostsActivity.class, write).setup().get();
        final TagFlowLayout tags = editor.findViewById(R.id.flow);
        waitFor(() -> tags.getChildCount() == 3);
        tags.getChildAt(1).performClick(); // "Videos", channel 2
        ((EditText) fragmentView(editor).findViewById(R.id.title)).setText("Season two");
        ((EditText) fragmentView(editor).findViewById(R.id.content)).setText("Sky Courier season two, anyone?");
        editor.findViewById(R.id.other).performClick();
        waitFor(editor::isFinishing);

        // on success the editor opens the channel the post went to, which lists it
        Intent shown = shadowOf(editor).getNextStartedActivity();
        assertEquals(ForumPostsActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(2, shown.getIntExtra("forum_posts_activity_id_key", -1));
        waitForText(Robolectric.buildActivity(ForumPostsActivity.class, shown).setup().get(), "Season two");
    }

    @Test
    public void postingWhileLoggedOutAsksForLogin() throws Exception {
        Activity channel = Robolectric.buildActivity(ForumPostsActivity.class,
                new Intent().putExtra("forum_posts_activity_id_key", 1)).setup().get();
        channel.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(channel).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // a post sent without a token is refused by the replacement, and the editor says so
        SendPostsActivity editor = Robolectric.buildActivity(SendPostsActivity.class).setup().get();
        ((EditText) fragmentView(editor).findViewById(R.id.title)).setText("Hello");
        ((EditText) fragmentView(editor).findViewById(R.id.content)).setText("Is anyone here?");
        editor.findViewById(R.id.other).performClick();
        waitFor(() -> "Please log in first".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!editor.isFinishing());
    }

    @Test
    public void pickedPhotoIsUploadedAndTheOriginalKept() throws Exception {
        SendPostsActivity editor = Robolectric.buildActivity(SendPostsActivity.class).setup().get();
        // a photo in the gallery, larger than the editor's 480x800 target
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "holiday.png");
        Bitmap picture = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] original = Files.readAllBytes(photo.toPath());

        Fragment editing = null;
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof SendPostFragment) {
                editing = f;
            }
        }
        assertNotNull(editing);
        editing.onActivityResult(52, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        final RecyclerView images = fragmentView(editor).findViewById(R.id.recycler);
        // the add tile and the uploaded image
        waitFor(() -> images.getAdapter().getItemCount() == 2);
        // the user's own file is only read, never written
        assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void liveLinksOpenTheirScreensWithTheReplacementsData() throws Exception {
        MelsaNo.openString(host, "truecolor-kankan://acg/animation");
        Intent videos = shadowOf(host).getNextStartedActivity();
        assertEquals(ForumVideosActivity.class.getName(), videos.getComponent().getClassName());
        waitForText(Robolectric.buildActivity(ForumVideosActivity.class, videos).setup().get(), "Harbor Lights");

        MelsaNo.openString(host, "truecolor-kankan://korean/tv");
        Intent korean = shadowOf(host).getNextStartedActivity();
        waitForText(Robolectric.buildActivity(ForumVideosActivity.class, korean).setup().get(), "Sky Courier (2)");

        MelsaNo.openString(host, "truecolor-kankan://korean/live");
        Intent live = shadowOf(host).getNextStartedActivity();
        assertEquals(LiveKoreaActivity.class.getName(), live.getComponent().getClassName());
        Activity livePage = Robolectric.buildActivity(LiveKoreaActivity.class, live).setup().get();
        waitForText(livePage, "Coming show 1");
        waitForText(livePage, "Sky Courier");
        // the "Live now" header opens the full live list
        View header = null;
        for (View v : all(livePage.getWindow().getDecorView())) {
            if (v instanceof TextView && "Live now".contentEquals(((TextView) v).getText())) {
                header = v;
            }
        }
        while (header != null && !header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        assertNotNull(header);
        header.performClick();
        Intent fullList = shadowOf(livePage).getNextStartedActivity();
        assertEquals(LiveKoreaListActivity.class.getName(), fullList.getComponent().getClassName());
        waitForText(Robolectric.buildActivity(LiveKoreaListActivity.class, fullList).setup().get(), "Sky Courier");

        MelsaNo.openString(host, "truecolor-kankan://game/live");
        Intent games = shadowOf(host).getNextStartedActivity();
        assertEquals(GameLiveActivity.class.getName(), games.getComponent().getClassName());
        waitForText(Robolectric.buildActivity(GameLiveActivity.class, games).setup().get(), "Pixel Racers");

        MelsaNo.openString(host, "zhanqi-live://list/11/Star Arena");
        Intent rooms = shadowOf(host).getNextStartedActivity();
        assertEquals(GameLiveRoomsActivity.class.getName(), rooms.getComponent().getClassName());
        waitForText(Robolectric.buildActivity(GameLiveRoomsActivity.class, rooms).setup().get(), "Star Arena room 2");

        // a room link is resolved through the live host, then its play link is opened
        MelsaNo.openString(host, "zhanqi-live://detail/11/9002");
        final List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i == null) {
                i = shadowOf(host).getNextStartedActivity();
            }
            if (i != null && i.getData() != null && "videos".equals(i.getData().getHost())) {
                started.add(i);
            }
            return !started.isEmpty();
        });
        assertEquals("truecolor-kankan://videos/9002?play=true", started.get(0).getDataString());
        // the video app's link: no activity of this app claims it, so it leaves the app
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started.get(0), 0));
    }

    @Test
    public void webViewLoadsAPageOfTheReplacement() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("web_view_url", "http://feedbacks.comic-host.example/web/feedbacks/index");
        Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = null;
        for (View v : all(page.getWindow().getDecorView())) {
            if (v instanceof WebView) {
                web = (WebView) v;
            }
        }
        assertNotNull(web);
        String loaded = shadowOf(web).getLastLoadedUrl();
        // sent as the web layer sends a request: to the replacement, with the app's default queries
        assertTrue(loaded, loaded.startsWith(BackendServer.baseUrl() + "/web/feedbacks/index?"));
        HttpURLConnection connection = (HttpURLConnection) new URL(loaded).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("feedbacks/index"));
        }
        // the page's "kankan" bridge: its close call ends the screen
        Object bridge = shadowOf(web).getJavascriptInterface("kankan");
        Method close = bridge.getClass().getMethod("_closeWindow");
        close.setAccessible(true);
        close.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    // ---- helpers ----

    /** Registers an account, logs in and keeps its token where the app looks for it. */
    private static void logIn(String account) throws Exception {
        Answer registered = new Answer();
        PassportApi.register(account, "secret-1", registered);
        registered.await();
        Answer loggedIn = new Answer();
        PassportApi.login(account, "secret-1", loggedIn);
        LoginResult login = (LoginResult) loggedIn.await().data;
        assertTrue(login.isSuccess());
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), login.access_token);
    }

    private static final class Answer implements com.bravovio.web.ResultListener {
        private volatile ResponseData response;

        @Override
        public void onResult(ResponseData response) {
            this.response = response;
        }

        ResponseData await() throws Exception {
            waitFor(() -> response != null);
            return response;
        }
    }

    private static View fragmentView(Activity activity) {
        return activity.findViewById(R.id.container);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForText(final Activity activity, final String text) throws Exception {
        waitFor(() -> texts(activity).contains(text));
    }

    /** The texts the screen shows, after a layout pass at phone size. */
    private static List<String> texts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        List<String> out = new ArrayList<>();
        for (View v : all(root)) {
            if (v instanceof TextView) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    private static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }
}
