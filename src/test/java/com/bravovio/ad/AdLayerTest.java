package com.bravovio.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.book.fiction.R;
import com.bravovio.ad.media.AdInterstitialView;
import com.bravovio.ad.media.VastVideoView;
import com.bravovio.util.PrefsUtil;
import com.bravovio.webview.QxWebView;
import com.sysato.comic.logics.api.BackendTestSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.config.AppConfig;
import backend.AdRoutes;

/**
 * The ad layer against the backend replacement: the ad config that AdStore syncs at start-up
 * (as ComicApps does), the house vendor's banner, native ad and interstitial (also as a web page's
 * survey ad), the VAST pre-roll, and the interstitial interval.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLayerTest {

    private Activity activity;
    private FrameLayout root;

    /** What an ad view reported to its listener, in order. */
    private static final class Events implements AdListener2 {
        final List<String> seen = new ArrayList<>();

        @Override public void onAdClosed(int id, boolean b) { seen.add("closed " + id); }
        @Override public void onAdClicked(int id) { seen.add("click " + id); }
        @Override public void onAdMessage(String message) { seen.add("message " + message); }
        @Override public void onAdReceived(int id) { seen.add("received " + id); }
        @Override public void onAdDisplayed(int id) { }
        @Override public void onAdShown(int id) { seen.add("shown " + id); }
        @Override public void onAdFailed(int id, int errCode) { seen.add("failed " + id); }
    }

    /** Up before the application starts, as on a phone, so ComicApps' ad-config sync reaches it. */
    @BeforeClass
    public static void startBackend() {
        BackendTestSupport.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        BackendTestSupport.stopBackend();
    }

    @Before
    public void setUp() throws Exception {
        // set on a device by the runtime; VastVideoView and AdTracker send it as the user agent
        if (System.getProperty("http.agent") == null) {
            System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        }
        AdRoutes.clear();
        Application app = RuntimeEnvironment.getApplication();
        // the manifest's ad id, which AdStore sends with each request
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        if (!info.metaData.containsKey("TCAD_ID")) {
            info.metaData.putString("TCAD_ID", "comic");
        }
        PrefsUtil.init(app);
        // as in a fresh process, no store is open yet: an earlier test's application may have opened them with no
        // replacement to answer
        for (String name : new String[] {"helpersByKey", "defaultHelper"}) {
            Field field = AdStore.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        AdStore.initStores(app, AppConfig.getUnlockKey(), AppConfig.getTcadComicReadKey(),
                AppConfig.getApiKey(), AppConfig.getApiSecret());
        waitUntil("the ad config", () -> AdManager.getResult(null) != null);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    @Test
    public void houseBannerAndNativeAdComeFromTheReplacement() {
        assertEquals(AdRoutes.BANNER_INTERVAL, AdManager.getResult(null).intervals.banner);

        Events bannerEvents = new Events();
        BannerAd banner = new BannerAd(activity);
        banner.setListener(bannerEvents);
        banner.setPosition("detail");
        root.addView(banner);
        waitUntil("the house banner", () -> bannerEvents.seen.contains("received 0"));
        assertTrue(AdRoutes.requests().contains("/api/1kxun/banner/request"));
        WebView page = find(banner, WebView.class);
        assertNotNull(page);
        assertEquals("http://ads.example/ads/house/banner.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        Events nativeEvents = new Events();
        AdNative nativeAd = new AdNative(null, activity, "read", 1000);
        nativeAd.setListener(nativeEvents);
        nativeAd.loadAd();
        waitUntil("the house native ad", () -> nativeEvents.seen.contains("received 0"));
        assertTrue(nativeAd.isReady());
        FrameLayout slot = new FrameLayout(activity);
        nativeAd.fillLayout(slot);
        assertEquals("Moon Harbor", ((TextView) slot.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Read now", ((TextView) slot.findViewById(R.id.ad_action_button)).getText().toString());
    }

    @Test
    public void vastPreRollParsesAndPlaysFromTheReplacement() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        Events events = new Events();
        AdPreCinema preRoll = new AdPreCinema(activity);
        preRoll.setListener(events);
        preRoll.setPosition("player");
        preRoll.load();
        assertTrue("the config's VAST vendor was picked", preRoll.hasAd());
        root.addView(preRoll);

        waitUntil("the VAST answer", () -> events.seen.contains("received 31"));
        assertTrue(AdRoutes.requests().contains("/api/vast/preroll"));
        VastVideoView video = find(preRoll, VastVideoView.class);
        assertNotNull(video);
        SurfaceView surface = find(video, SurfaceView.class);
        assertNotNull("the ad's media is shown", surface);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        waitUntil("the ad to start", () -> events.seen.contains("shown 31"));
        waitUntil("the impression and start beacons", () -> AdRoutes.requests().contains("/api/vast/track?impression")
                && AdRoutes.requests().contains("/api/vast/track?start"));
        // AdTracker posts under the vendor the config names
        waitUntil("the show track", () -> AdRoutes.requests().contains("/api/house/video/show"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitUntil("the end of the ad", () -> events.seen.contains("closed 31"));
        waitUntil("the complete beacon", () -> AdRoutes.requests().contains("/api/vast/track?complete"));
    }

    @Test
    public void aPausedPreRollStaysStoppedWhenItsScreenIsDestroyed() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        Events events = new Events();
        AdPreCinema preRoll = new AdPreCinema(activity);
        preRoll.setListener(events);
        preRoll.load();
        root.addView(preRoll);
        waitUntil("the VAST answer", () -> events.seen.contains("received 31"));
        SurfaceView surface = find(preRoll, SurfaceView.class);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        waitUntil("the ad to start", () -> events.seen.contains("shown 31"));

        // the screen pauses, then is destroyed: the ad neither plays on nor reports a close
        preRoll.onPause();
        preRoll.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(events.seen.toString(), events.seen.contains("closed 31"));
    }

    @Test
    public void interstitialRespectsItsInterval() {
        InterstitialAdView first = new InterstitialAdView(activity);
        Events events = new Events();
        first.setListener(events);
        root.addView(first);
        first.load();
        assertEquals("1kxun", first.getAdVendor());
        waitUntil("the house interstitial", () -> events.seen.contains("received 0"));
        assertEquals(1, count("/api/1kxun/interstitial_ad2/request"));

        // an interstitial-type ad (the pre-roll) plays to its end: the interval starts
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Events preRollEvents = new Events();
        AdPreCinema preRoll = new AdPreCinema(activity);
        preRoll.setListener(preRollEvents);
        preRoll.load();
        root.addView(preRoll);
        waitUntil("the VAST answer", () -> preRollEvents.seen.contains("received 31"));
        SurfaceView surface = find(preRoll, SurfaceView.class);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        waitUntil("the pre-roll to start", () -> preRollEvents.seen.contains("shown 31"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitUntil("the end of the pre-roll", () -> preRollEvents.seen.contains("closed 31"));
        assertFalse(AdManager.isIntervalElapsed(activity, null, 3));

        // within the interval a new interstitial asks for nothing, and a new pre-roll is refused
        InterstitialAdView second = new InterstitialAdView(activity);
        root.addView(second);
        second.load();
        assertNull(second.getAdVendor());
        assertFalse(second.showIfReady());
        Events refused = new Events();
        AdPreCinema again = new AdPreCinema(activity);
        again.setListener(refused);
        again.load();
        assertFalse(again.hasAd());
        assertTrue(refused.seen.contains("failed -1"));

        // the unlock interstitial is loaded on demand, whatever the interval
        InterstitialAdView forced = new InterstitialAdView(activity);
        Events forcedEvents = new Events();
        forced.setListener(forcedEvents);
        forced.setForceLoad(true);
        root.addView(forced);
        forced.load();
        waitUntil("the forced interstitial", () -> forcedEvents.seen.contains("received 0"));
        assertEquals(2, count("/api/1kxun/interstitial_ad2/request"));
    }

    @Test
    public void aPauseAdWithNoVendorIsRecordedAsFailed() {
        // the config names no pause-ad vendor
        AdMiniInterstitial pauseAd = new AdMiniInterstitial(activity);
        pauseAd.setPosition("pause");
        pauseAd.loadIfAllowed();
        assertFalse(pauseAd.hasAd());
        String payload = AdStore.buildUploadPayload(activity, null);
        assertTrue(payload, payload.contains("\"type\":7,\"is_pre\":false,\"position\":\"pause\",\"state\":2"));
    }

    @Test
    public void aPreRollWithNoVendorIsRecordedAsFailed() {
        // the config names no "admob" pre-roll
        Events events = new Events();
        AdPreCinema preRoll = new AdPreCinema(activity);
        preRoll.setListener(events);
        preRoll.setPreferredVendor("admob");
        preRoll.setPosition("player");
        preRoll.load();
        assertTrue(events.seen.contains("failed -1"));
        String payload = AdStore.buildUploadPayload(activity, null);
        assertTrue(payload, payload.contains("\"type\":3,\"is_pre\":true,\"position\":\"player\",\"state\":2"));
    }

    @Test
    public void trackBodyKeepsQuotesInItsValues() {
        // what VastVideoView sends as the data of its error track
        String data = "\"init_time\":\"25-01-02 10:00:00\",\"web_url\":\"http://ads.example/api/vast/preroll\",";
        JSONObject body = JSON.parseObject(AdTracker.buildTrackBody(activity, -1, "vast-1", -1, data, "player"));
        assertEquals(data, body.getString("data"));
        assertEquals("vast-1", body.getString("ad_id"));
        assertEquals("player", body.getString("position"));
    }

    @Test
    public void twoRewardedAdsEachHearTheirOwnLoad() {
        Events first = new Events();
        Events second = new Events();
        AdManager.getVendorByIndex(62).createView(3, "app,key,unit-1", null, activity, null, first);
        AdManager.getVendorByIndex(62).createView(3, "app,key,unit-2", null, activity, null, second);
        shadowOf(Looper.getMainLooper()).idle();
        // the stand-in SDK answers each load "no fill"
        assertEquals("[failed 62]", first.seen.toString());
        assertEquals("[failed 62]", second.seen.toString());
    }

    @Test
    public void clicksBeyondOneUploadAreKeptForTheNext() {
        for (int i = 0; i < 120; i++) {
            AdStore.insertClick(null, "1kxun", 1, "detail");
        }
        assertEquals(100, clicksIn(AdStore.buildUploadPayload(activity, null)));
        // the server took that upload
        AdStore.deleteUploaded(null);
        assertEquals(20, clicksIn(AdStore.buildUploadPayload(activity, null)));
    }

    @Test
    public void aPageAdClosedWithoutAClickIsNotReportedClicked() throws Exception {
        QxWebView web = new QxWebView(activity, null);
        root.addView(web);
        web.loadUrl("http://www.example/survey.html");
        WebView page = find(web, WebView.class);
        // the page's script asks for a survey ad through the bridge, then pops it once it is in
        Object bridge = shadowOf(page).getJavascriptInterface("kankan");
        Method init = bridge.getClass().getDeclaredMethod("_initSurveyAd", int.class, String.class, String.class);
        Method pop = bridge.getClass().getDeclaredMethod("_popSurveyAd", int.class);
        init.setAccessible(true);
        pop.setAccessible(true);
        init.invoke(bridge, 7, null, "{}");
        waitUntil("the house interstitial", () -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("callbackInitSurveyAdResult(7, 1)"));
        AdInterstitialView ad = find(web, AdInterstitialView.class);
        waitUntil("its picture", ad::isLoaded);
        pop.invoke(bridge, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ad.getChildAt(0).getVisibility());

        // the reader closes it with its close button, without a click
        ad.getChildAt(1).performClick();
        waitUntil("the page's answer", () -> shadowOf(page).getLastLoadedUrl().contains("callbackPopSurveyAdResult(7"));
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("\"is_clicked\":0"));
    }

    private static int clicksIn(String payload) {
        String clicks = payload.substring(payload.indexOf("\"clicks\":["), payload.indexOf("\"used\":["));
        return clicks.split("\\{", -1).length - 1;
    }

    private static int count(String request) {
        int n = 0;
        for (String r : AdRoutes.requests()) {
            n += r.equals(request) ? 1 : 0;
        }
        return n;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper (answers of the web layer arrive there) until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the replacement saw " + AdRoutes.requests());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
