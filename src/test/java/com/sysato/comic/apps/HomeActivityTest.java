package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import app.context.SdkConfig;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sysato.comic.activity.BookCaseActivity;
import com.sysato.comic.apps.player.PlayerActivity;
import com.sysato.comic.home.model.HomeContentItem;
import com.sysato.comic.db.BookFavoriteProvider;
import com.sysato.comic.db.ComicFavoriteProvider;
import com.sysato.comic.db.SystemMessageProvider;
import com.sysato.comic.db.VideoDataProvider;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.push.PushMessageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Home against the backend replacement: its category tabs, the sections of the first category and
 * a tap on a title card, which the router turns into the title's screen.
 */
// real image decoding, so Fresco can show the pictures it gets
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
        DetailTestSupport.initApp();
        // Robolectric has no ANDROID_ID, and the Retrofit service sends it as a header.
        SdkConfig.androidId = "test-device";
        // A phone creates the app's providers as the process starts; the dock badges and the
        // notices Home saves use these.
        Robolectric.setupContentProvider(SystemMessageProvider.class, "com.book.fiction.message");
        Robolectric.setupContentProvider(ComicFavoriteProvider.class, "com.book.fiction.favorite");
        Robolectric.setupContentProvider(BookFavoriteProvider.class, "com.book.fiction.book_favorite");
        Robolectric.setupContentProvider(VideoDataProvider.class, "com.book.fiction.videodataprovider");
        PrefsHelper.setIsFirstRun(RuntimeEnvironment.getApplication(), false);
        PrefsHelper.setNeedShowGenderHint(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void tearDown() {
        BackendTestSupport.stopBackend();
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static RecyclerView sections(HomeActivity home) {
        return home.findViewById(R.id.home_view_pager).findViewById(R.id.recycler);
    }

    /** The picture of the banner's page shown, or null while that page is not laid out. */
    private static SimpleDraweeView bannerPicture(ViewPager2 banner) {
        RecyclerView.ViewHolder page = ((RecyclerView) banner.getChildAt(0))
                .findViewHolderForAdapterPosition(banner.getCurrentItem());
        return page == null ? null : page.itemView.findViewById(R.id.simpledrawee);
    }

    @Test
    public void homeShowsCategoriesAndComicsAndOpensATappedComic() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        final ViewPager pager = home.findViewById(R.id.home_view_pager);
        waitFor("the home categories", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        assertTrue(home.getTabLayout().getTabCount() > 0);

        waitFor("the sections of the first category", () -> sections(home) != null
                && sections(home).getAdapter() != null && sections(home).getAdapter().getItemCount() > 1);
        final RecyclerView list = sections(home);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 6000);
        // a new user has no reading history: the banner's shortcut stays hidden
        assertEquals(View.GONE, list.findViewById(R.id.home_short_cut_view).getVisibility());
        // The banner's page shows its picture; bound again (as each bind of the banner and each turn does), it shows
        // it at once from the memory cache, before any other work runs.
        final ViewPager2 banner = list.findViewById(R.id.view_pager2);
        waitFor("the banner's picture", () -> bannerPicture(banner) != null && bannerPicture(banner).getHierarchy().hasImage());
        banner.getAdapter().notifyDataSetChanged();
        banner.measure(View.MeasureSpec.makeMeasureSpec(banner.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(banner.getHeight(), View.MeasureSpec.EXACTLY));
        banner.layout(banner.getLeft(), banner.getTop(), banner.getRight(), banner.getBottom());
        assertTrue(bannerPicture(banner).getHierarchy().hasImage());
        // the top message stays until it is tapped
        final ViewGroup top = home.findViewById(R.id.push_message_view);
        waitFor("the top message", () -> top.getChildCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, top.getChildCount());

        // The first title card of a list section: the card's click hands its link to the router.
        View card = null;
        for (int i = 0; i < list.getChildCount() && card == null; i++) {
            RecyclerView inner = list.getChildAt(i).findViewById(R.id.recycler);
            if (inner != null && inner.getChildCount() > 0) {
                card = inner.getChildAt(0);
            }
        }
        assertNotNull("no title card on the home page", card);
        HomeContentItem item = (HomeContentItem) card.getTag();
        card.performClick();
        // The router loads the title's detail, then opens the screen of its type: the player for a
        // video, the detail screen for the others.
        waitFor("the title's screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent opened = shadowOf(home).getNextStartedActivity();
        String expected = item.getType() == 2 ? PlayerActivity.class.getName() : DetailActivity.class.getName();
        assertEquals(expected, opened.getComponent().getClassName());
        assertEquals(item.getId(), opened.getIntExtra("detail_id", -1));
    }

    @Test
    public void theTopMessageKeepsOneIdWhenHomeSyncsAgain() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        final ViewGroup top = controller.get().findViewById(R.id.push_message_view);
        waitFor("the top message", () -> top.getChildCount() == 1);
        waitFor("the stored message ids", () -> !TextUtils.isEmpty(PrefsHelper.getPushMessageAllIds(RuntimeEnvironment.getApplication())));

        // Back on Home, onStart syncs the top messages again and the replacement sends the same
        // one; the sync rewrites the stored ids, which marks its end here.
        PrefsHelper.clearPushMessageAllIds(RuntimeEnvironment.getApplication());
        controller.pause().stop().restart().start().resume();
        waitFor("the second sync", () -> !TextUtils.isEmpty(PrefsHelper.getPushMessageAllIds(RuntimeEnvironment.getApplication())));
        assertEquals(Collections.singletonList(1), PushMessageManager.pushMessageIds);
        assertEquals(Collections.singletonList(1), PrefsHelper.getPushMessageIdList(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void dockOpensTheBookCaseAndBackAsksBeforeExit() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        // Back on a dock screen shows the exit dialog instead of finishing.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("exit_dialog_tag"));
        assertTrue(!home.isFinishing());

        // Each dock tab is its own screen: Home hands over to the bookcase and finishes.
        home.getDockBar().getBookCaseDockView().performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(BookCaseActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void lostNetworkShowsTheNoNetworkDialog() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        boolean connected = SdkConfig.networkConnected;
        try {
            // What SdkApplication's connectivity receiver does when the network goes away.
            SdkConfig.networkConnected = false;
            ((ComicApps) RuntimeEnvironment.getApplication()).onNetworkChanged(false, false, "none");
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(home.getSupportFragmentManager().findFragmentByTag("no_network_dialog_tag"));
        } finally {
            SdkConfig.networkConnected = connected;
            ComicApps.networkChanged = false;
        }
    }
}
