package com.sysato.comic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.ResponseData;
import com.drakeet.multitype.MultiTypeAdapter;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.db.ComicHistoryProvider;
import com.sysato.comic.layouts.items.reader.ReadComicItemView;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.ReadCouponResult;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.cache.EpisodeCache;
import app.selection.GoodCommentUtils;
import app.context.SdkConfig;
import app.home.recommend.DetailItem;
import app.player.callback.EpisodeListListener;

/**
 * The comic reader against the backend replacement: a free episode's pages, the next episode, a
 * paid episode that a new account's gift coupon unlocks and the next one that it (no coins) can't
 * buy, the reading history, and the rate-app prompt on back.
 */
// real image decoding, so Fresco can draw the pages it gets
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

    // the replacement's comic "Moon Harbor": episodes 10101..10106, from the 4th on 20 coins each
    private static final int COMIC = 101;

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
        // the Facebook SDK (started on a phone by its own content provider), as the other screens' tests do
        DetailTestSupport.initApp();
        SdkConfig.networkConnected = true;
        // no audio book is playing: the reader's floating player finds no music service to bind
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), "com.sysato.comic.audio.MusicService"));
    }

    @After
    public void tearDown() {
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), null);
        EpisodeCache.clearAll();
        BackendTestSupport.stopBackend();
    }

    /** What the detail screen does before it opens an episode: loads the detail and the episode list. */
    private static void loadDetail() throws Exception {
        BackendTestSupport.Answer detail = new BackendTestSupport.Answer();
        HttpApi.fetchComicDetail(COMIC, true, 0, detail);
        assertTrue(((ComicDetailResult) detail.await().data).isSuccess());
        final List<ComicDetailEpisodesResult.ComicEpisode> loaded = new ArrayList<>();
        EpisodeCache.loadEpisodeRange(COMIC, 6, 1, 6, new EpisodeListListener() {
            @Override
            public void onLoadFailed(int start, int count) {
            }

            @Override
            public void onEpisodesLoaded(int start, int count, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                loaded.addAll(episodes);
            }
        });
        waitFor(() -> loaded.size() == 6);
    }

    private static ReadActivity open(int episodeId) {
        return start(episodeId).get();
    }

    private static ActivityController<ReadActivity> start(int episodeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class);
        intent.putExtra("detail_id", COMIC);
        intent.putExtra("episode_id", episodeId);
        ActivityController<ReadActivity> controller = Robolectric.buildActivity(ReadActivity.class, intent);
        // the reader brings its own bars, as its manifest theme says
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        return controller.setup();
    }

    private static void logInNewAccount() throws Exception {
        String account = "reader" + System.nanoTime() + "@mail.example";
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

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The page rows of the reader's list (the episode's pictures; not the banner put among them). */
    private static List<DetailItem> pages(ReadActivity activity) {
        RecyclerView list = activity.findViewById(R.id.read_content_view);
        List<DetailItem> out = new ArrayList<>();
        for (Object item : ((MultiTypeAdapter) list.getAdapter()).getItems()) {
            if (item instanceof DetailItem && ((DetailItem) item).picture.imageUrl.contains("/images/page/")) {
                out.add((DetailItem) item);
            }
        }
        return out;
    }

    /** Page views on screen whose picture has arrived and is drawn. */
    private static int pagesDrawn(ReadActivity activity) {
        RecyclerView list = activity.findViewById(R.id.read_content_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        int drawn = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ReadComicItemView && ((ReadComicItemView) child).comicImageView.getHierarchy().hasImage()) {
                drawn++;
            }
        }
        return drawn;
    }

    private static String episodeTitle(ReadActivity activity) {
        return ((TextView) activity.findViewById(R.id.top_function_episode)).getText().toString();
    }

    @Test
    public void freeEpisodeShowsItsPagesFromTheReplacement() throws Exception {
        loadDetail();
        final ReadActivity activity = open(10101);
        waitFor(() -> pages(activity).size() == 4 && pagesDrawn(activity) > 0);
        assertEquals("Chapter 1", episodeTitle(activity));
        assertTrue(pages(activity).get(0).picture.imageUrl.endsWith("/images/page/10101/1.png"));
        // a free episode needs no purchase panel
        assertEquals(View.GONE, activity.findViewById(R.id.purchase_layout).getVisibility());
    }

    @Test
    public void nextEpisodeOpensTheFollowingOne() throws Exception {
        loadDetail();
        final ReadActivity activity = open(10101);
        waitFor(() -> pages(activity).size() == 4);
        activity.findViewById(R.id.read_next_episode).performClick();
        waitFor(() -> pages(activity).size() == 4 && pages(activity).get(0).episodeId == 10102);
        assertEquals("Chapter 2", episodeTitle(activity));
        assertTrue(pages(activity).get(0).picture.imageUrl.endsWith("/images/page/10102/1.png"));
        // the contents draw the other chapters' rows in white, on the reader's dark background
        assertEquals(activity.getResources().getColor(R.color.read_bg_color),
                ((ColorDrawable) activity.findViewById(R.id.cartoon_toc_layout).getBackground()).getColor());
    }

    @Test
    public void theGiftCouponUnlocksOnePaidEpisodeThenTheCoinsDoNotSuffice() throws Exception {
        logInNewAccount();
        loadDetail();
        // the new account's read coupon (the gift the app config announces) unlocks the first paid episode
        final ReadActivity unlocked = open(10104);
        final String used = unlocked.getString(R.string.use_read_coupon_hint);
        waitFor(() -> ShadowToast.showedToast(used));
        assertTrue(EpisodeCache.isReadable(EpisodeCache.findEpisodeById(COMIC, 10104)));
        assertEquals(View.GONE, unlocked.findViewById(R.id.purchase_layout).getVisibility());
        waitFor(() -> !pages(unlocked).isEmpty());
        BackendTestSupport.Answer coupons = new BackendTestSupport.Answer();
        HttpApi.fetchReadCouponsAsync(COMIC, coupons);
        assertEquals(0, ((ReadCouponResult) coupons.await().data).getTotalRemainingCount());

        // none left: the next one waits behind its purchase panel
        final ReadActivity activity = open(10105);
        final View panel = activity.findViewById(R.id.purchase_layout);
        final View buyWithCoins = activity.findViewById(R.id.purchase_mili_layout);
        waitFor(() -> panel.getVisibility() == View.VISIBLE && buyWithCoins.getVisibility() == View.VISIBLE);
        assertEquals("Chapter 5", episodeTitle(activity));

        buyWithCoins.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("buy_episode_fail_dialog_tag") != null);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("buy_episode_fail_dialog_tag");
        View content = dialog.getView() != null ? dialog.getView()
                : ((androidx.fragment.app.DialogFragment) dialog).getDialog().getWindow().getDecorView();
        assertNotNull(content.findViewById(R.id.item_recharge));
        assertNotNull(content.findViewById(R.id.item_mission));

        ComicDetailEpisodesResult.ComicEpisode episode = EpisodeCache.findEpisodeById(COMIC, 10105);
        assertFalse(EpisodeCache.isReadable(episode));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void leavingTheReaderSavesTheReadingHistory() throws Exception {
        Robolectric.setupContentProvider(ComicHistoryProvider.class, "com.book.fiction.comic_history");
        loadDetail();
        ActivityController<ReadActivity> controller = start(10102);
        final ReadActivity activity = controller.get();
        waitFor(() -> pages(activity).size() == 4 && pagesDrawn(activity) > 0);
        controller.pause();
        ComicDetailResult.ComicDetail history = HistoryDao.getComicDetail(activity, COMIC);
        assertNotNull(history);
        assertEquals(10102, history.lastEpisode);
        assertTrue(HistoryDao.existsComicEpisode(activity, COMIC, 10102));
    }

    @Test
    public void backShowsTheRateAppPromptOnceTheFirstCommentEarnedIt() throws Exception {
        // the app's start (ComicApps) ran GoodCommentUtils.init: the first run only notes its time
        assertTrue(PrefsUtil.getLong(RuntimeEnvironment.getApplication(), "app_init_time", -1L) > 0);
        logInNewAccount();
        BackendTestSupport.Answer commented = new BackendTestSupport.Answer();
        HttpApi.postCommentContent(COMIC, "Lovely harbor", commented);
        commented.await();
        // a later start, more than a week after the first: the replacement grants the first-comment reward
        PrefsUtil.putLong(RuntimeEnvironment.getApplication(), "app_init_time",
                System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        String udid = SdkConfig.udid;
        SdkConfig.udid = "reader-test";
        GoodCommentUtils.init(RuntimeEnvironment.getApplication());
        SdkConfig.udid = udid;
        waitFor(GoodCommentUtils::isGiveRiceEnabled);

        loadDetail();
        ReadActivity activity = open(10101);
        // the back key (the reader takes it in dispatchKeyEvent)
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                prompt = (AlertDialog) dialog;
            }
        }
        assertNotNull(prompt);
        assertEquals(activity.getString(R.string.good_comment_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        // dismissing it ends the offer until the next interval
        prompt.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GoodCommentUtils.isGiveRiceEnabled());
    }
}
