package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.sysato.comic.activity.CommentDetailActivity;
import com.sysato.comic.activity.ReadActivity;
import com.sysato.comic.apps.book.BookReadActivity;
import com.sysato.comic.layouts.CommentEditView;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import app.cache.EpisodeCache;
import app.comic.purchase.EpisodePurchase;
import app.context.SdkConfig;

/**
 * The detail screen against the backend replacement: a title's detail by id, its episodes opening
 * in the reader of their type, a favourite, a comment posted from its comment page that shows in
 * the list and in its thread, and the login asked for when posting signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
        SdkConfig.networkConnected = true;
        DetailTestSupport.initApp();
    }

    @After
    public void tearDown() {
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), null);
        BackendTestSupport.stopBackend();
    }

    private static DetailActivity openDetail(int id, final String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("detail_id", id);
        final DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(activity).contains(title);
            }
        });
        return activity;
    }

    @Test
    public void detailShowsTheTitleOfItsId() throws Exception {
        DetailActivity activity = openDetail(101, "Moon Harbor");
        TextView title = activity.findViewById(R.id.detail_title_view);
        assertEquals("Moon Harbor", title.getText().toString());
        assertEquals("Aki Sato", ((TextView) activity.findViewById(R.id.detail_author_view)).getText().toString());
    }

    @Test
    public void postedCommentShowsInTheListAndItsThread() throws Exception {
        DetailTestSupport.logIn("commenter@example.com");
        final DetailActivity activity = openDetail(101, "Moon Harbor");
        ((ViewPager) activity.findViewById(R.id.detail_view_pager)).setCurrentItem(2);
        // the user writes once the comment page has loaded its comments
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(activity).contains("Waiting for the next chapter!");
            }
        });
        CommentEditView input = activity.findViewById(R.id.detail_comment_input_view);
        assertEquals(View.VISIBLE, input.getVisibility());

        input.getEditView().setText("Posted from the detail page");
        input.findViewById(R.id.send_tv).performClick();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(activity).contains("Posted from the detail page");
            }
        });
        // the comments tab counts it with the two comments the title had
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(activity).contains("Comments (3)");
            }
        });

        // the list row opens the thread, which shows the comment on top
        View row = DetailTestSupport.findRowWithText(activity.getWindow().getDecorView(), "Posted from the detail page");
        row.performClick();
        Intent thread = shadowOf(activity).getNextStartedActivity();
        assertNotNull(thread);
        assertEquals(CommentDetailActivity.class.getName(), thread.getComponent().getClassName());
        final CommentDetailActivity detail = Robolectric.buildActivity(CommentDetailActivity.class, thread).setup().get();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(detail).contains("Posted from the detail page");
            }
        });
    }

    @Test
    public void theCommentPageShowsACommentPostedWhileTheDetailsShowed() throws Exception {
        final DetailActivity activity = openDetail(101, "Moon Harbor");
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(activity).contains("Waiting for the next chapter!");
            }
        });
        // another reader comments on the title meanwhile
        DetailTestSupport.logIn("other.reader@example.com");
        BackendTestSupport.Answer posted = new BackendTestSupport.Answer();
        HttpApi.postCommentContent(101, "Posted while the details showed", posted);
        posted.await();

        ((ViewPager) activity.findViewById(R.id.detail_view_pager)).setCurrentItem(2);
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(activity).contains("Posted while the details showed");
            }
        });
    }

    private static Intent openFirstEpisode(final DetailActivity activity, final String episodeTitle) throws Exception {
        ((ViewPager) activity.findViewById(R.id.detail_view_pager)).setCurrentItem(1);
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(activity).contains(episodeTitle);
            }
        });
        // the episode lists drop a tap that comes within 500 ms (real time) of the one before
        // (AppUtils.isFastClick), as a person's next tap on another title would not
        Thread.sleep(600);
        DetailTestSupport.findRowWithText(activity.getWindow().getDecorView(), episodeTitle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void episodeOpensInTheReaderOfItsType() throws Exception {
        DetailActivity detail = openDetail(101, "Moon Harbor");
        Intent comic = openFirstEpisode(detail, "Chapter 1");
        assertEquals(ReadActivity.class.getName(), comic.getComponent().getClassName());
        assertEquals(10101, comic.getIntExtra("episode_id", -1));

        // a login from the detail clears the episode cache (PrefsHelper.updateUserProfile); the list
        // loads again, so the reader finds the tapped episode there
        DetailTestSupport.logIn("episodes@example.com");
        EpisodePurchase.clearAll();
        detail.onLoginSucceeded(0);
        // the list opens its tab 200 ms after it is built
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(10103, openFirstEpisode(detail, "Chapter 3").getIntExtra("episode_id", -1));
        assertNotNull(EpisodeCache.findEpisodeById(101, 10103));

        Intent book = openFirstEpisode(openDetail(301, "The Lantern Keeper"), "Chapter 1");
        assertEquals(BookReadActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(30101, book.getIntExtra("book_episode_id", -1));
    }

    @Test
    public void favoriteFromTheDetailIsKept() throws Exception {
        DetailActivity activity = openDetail(101, "Moon Harbor");
        ComicDetailResult.ComicDetail detail = HttpApi.loadComicDetail(101).detail;
        assertFalse(FavoriteManager.isFavorited(activity, detail));
        // the summary's favourite icon shows, and its art follows the state
        final android.widget.ImageView icon = activity.findViewById(R.id.iv_tab_item_favorite);
        android.graphics.drawable.Drawable unselected = icon.getDrawable().getCurrent();
        shadowOf(activity).clickMenuItem(R.id.menu_detail_activity_favorite);
        assertTrue(FavoriteManager.isFavorited(activity, detail));
        assertEquals(activity.getString(R.string.detail_favorite_success_text), ShadowToast.getTextOfLatestToast());
        DetailTestSupport.waitFor(icon::isSelected);
        assertNotSame(unselected, icon.getDrawable().getCurrent());
    }

    @Test
    public void postingSignedOutAsksForLogin() throws Exception {
        DetailActivity activity = openDetail(101, "Moon Harbor");
        ((ViewPager) activity.findViewById(R.id.detail_view_pager)).setCurrentItem(2);
        CommentEditView input = activity.findViewById(R.id.detail_comment_input_view);
        input.getEditView().setText("Nobody will see this");
        input.findViewById(R.id.send_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fast_login_dialog_tag"));
    }

    @Test
    public void dialogShowingWhenTheScreenIsRecreatedCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("detail_id", 101);
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        controller.get().showDialog("no_network_dialog_tag");
        controller.get().showFastLoginDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("no_network_dialog_tag"));
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("fast_login_dialog_tag"));
        // as on a rotation: the dialog's view and callback can't come back, so no empty dialog stays
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("no_network_dialog_tag"));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("fast_login_dialog_tag"));
    }
}
