package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.bravovio.web.HostTable;
import com.sysato.comic.activity.EpisodeCommentDetailActivity;
import com.sysato.comic.layouts.CommentEditView;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import app.context.SdkConfig;
import backend.BackendServer;

/**
 * An episode's comments: a comment posted from the input shows in the list, and a reply posted in
 * its thread shows there; a first load that failed is retried from the list's retry row.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeCommentActivityTest {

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

    /** The comments of the first episode of comic 101, as the reader opens them. */
    private static EpisodeCommentActivity openEpisodeComments() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpisodeCommentActivity.class);
        intent.putExtra("cartoon_id", 101);
        intent.putExtra("cartoon_type", 1);
        intent.putExtra("episode_id", 10101);
        return Robolectric.buildActivity(EpisodeCommentActivity.class, intent).setup().get();
    }

    @Test
    public void postedEpisodeCommentShowsInTheList() throws Exception {
        DetailTestSupport.logIn("episode@example.com");
        final EpisodeCommentActivity activity = openEpisodeComments();

        CommentEditView input = activity.findViewById(R.id.comment_edit_view);
        input.getEditView().setText("First on this episode");
        input.findViewById(R.id.send_tv).performClick();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(activity).contains("First on this episode");
            }
        });

        // its row opens the thread, where a reply is posted and shows
        DetailTestSupport.findRowWithText(activity.getWindow().getDecorView(), "First on this episode").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpisodeCommentDetailActivity.class.getName(), next.getComponent().getClassName());
        final EpisodeCommentDetailActivity thread = Robolectric.buildActivity(EpisodeCommentDetailActivity.class, next).setup().get();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(thread).contains("First on this episode");
            }
        });
        CommentEditView reply = thread.findViewById(R.id.comment_detail_edit_view);
        reply.getEditView().setText("Replying on the episode");
        reply.findViewById(R.id.send_tv).performClick();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(thread).contains("Replying on the episode");
            }
        });

        // the thread opened again, scrolled to its end, loads its next page (none) and shows the
        // comment and the reply once each
        final EpisodeCommentDetailActivity again = Robolectric.buildActivity(EpisodeCommentDetailActivity.class, next).setup().get();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(again).contains("Replying on the episode");
            }
        });
        final RecyclerView list = again.findViewById(R.id.comment_detail_recycler_view);
        list.scrollBy(0, list.computeVerticalScrollRange());
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
    }

    @Test
    public void retryAfterAFailedFirstLoadShowsTheComments() throws Exception {
        // the first load finds no server, so the list shows its retry row
        HostTable.setOverride("http://127.0.0.1:1");
        final EpisodeCommentActivity activity = openEpisodeComments();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DetailTestSupport.texts(activity);
                return activity.findViewById(R.id.list_error_btn) != null;
            }
        });

        // the server is back: retry loads the episode's comments
        HostTable.setOverride(BackendServer.baseUrl());
        activity.findViewById(R.id.list_error_btn).performClick();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(activity).contains("Best first chapter this year.");
            }
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inputGrowsWithACommentOfSeveralLines() throws Exception {
        EpisodeCommentActivity activity = openEpisodeComments();
        CommentEditView input = activity.findViewById(R.id.comment_edit_view);
        DetailTestSupport.texts(activity);
        int oneLine = input.getHeight();

        input.getEditView().setText("A comment long enough to need several lines in the box, "
                + "as a reader writes what they thought of the whole episode");
        DetailTestSupport.texts(activity);
        assertTrue(input.getEditView().getLineCount() > 1);
        assertTrue(input.getHeight() > oneLine);
    }
}
