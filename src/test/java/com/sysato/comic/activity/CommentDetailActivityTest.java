package com.sysato.comic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.layouts.CommentEditView;
import com.sysato.comic.layouts.comment.CommentReplyItemView;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiCommentsList;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.context.SdkConfig;

/**
 * A comment's thread, opened as the truecolor.manga://likeComment/<id> link opens it: a reply and
 * an upvote made there are kept by the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentDetailActivityTest {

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

    private static ApiCommentsList comments() throws Exception {
        BackendTestSupport.Answer list = new BackendTestSupport.Answer();
        HttpApi.fetchCommentsRefresh(102, list);
        return (ApiCommentsList) list.await().data;
    }

    private static CommentDetailActivity openThread(int commentId, final String expected) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentDetailActivity.class);
        intent.putExtra("intent_extra_first_param", String.valueOf(commentId));
        final CommentDetailActivity thread = Robolectric.buildActivity(CommentDetailActivity.class, intent).setup().get();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(thread).contains(expected);
            }
        });
        return thread;
    }

    @Test
    public void replyAndUpvoteInTheThreadAreKept() throws Exception {
        DetailTestSupport.logIn("thread@example.com");
        BackendTestSupport.Answer posted = new BackendTestSupport.Answer();
        HttpApi.postCommentContent(102, "Start of a thread", posted);
        posted.await();
        final int commentId = comments().comments[0].id;

        final CommentDetailActivity thread = openThread(commentId, "Start of a thread");
        CommentEditView input = thread.findViewById(R.id.comment_detail_edit_view);
        input.getEditView().setText("A reply to it");
        input.findViewById(R.id.send_tv).performClick();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DetailTestSupport.texts(thread).contains("A reply to it");
            }
        });

        // the comment on top is upvoted
        View like = DetailTestSupport.findRowWithText(thread.getWindow().getDecorView(), "Start of a thread")
                .findViewById(R.id.reply_like_view);
        like.performClick();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return comments().comments[0].likeCount == 1;
            }
        });
        ApiCommentsList.CommentItem comment = comments().comments[0];
        assertTrue(comment.isLiked());
        assertEquals(1, comment.commentCount);

        // the thread opened again still holds the reply; scrolled to its end, it loads its next page
        // (none) and shows the comment and the reply once each
        CommentDetailActivity again = openThread(commentId, "A reply to it");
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
    public void replyBlockKeepsItsHeightOnLaterMeasurePasses() throws Exception {
        // the seeded episode comment 5004 has one reply, shown in the reply row's reply block
        CommentDetailActivity thread = openThread(5004, "Agreed!");
        CommentReplyItemView replies = DetailTestSupport.findRowWithText(thread.getWindow().getDecorView(), "Agreed!")
                .findViewById(R.id.comment_reply_content_item);
        int height = replies.getHeight();
        assertTrue(height > 0);
        // each new layout pass measures the block again with its sizes already computed
        for (int pass = 0; pass < 2; pass++) {
            replies.requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            assertEquals(height, replies.getMeasuredHeight());
        }
    }
}
