package app.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.bravovio.util.PrefsUtil;
import com.sysato.comic.apps.DetailTestSupport;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiCommentsList;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * A comment upvote or delete that failed is kept and sent again: the retried request reaches the
 * backend replacement and the queue empties once it answered.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingRequestQueueTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        PrefsUtil.putString("unfinished_request_list", "");
        DetailTestSupport.logIn("queue@example.com");
    }

    @After
    public void tearDown() {
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), null);
        BackendTestSupport.stopBackend();
    }

    private static ApiCommentsList.CommentItem postAndFind(String text) throws Exception {
        BackendTestSupport.Answer posted = new BackendTestSupport.Answer();
        HttpApi.postCommentContent(103, text, posted);
        posted.await();
        return comments().comments[0];
    }

    private static ApiCommentsList comments() throws Exception {
        BackendTestSupport.Answer list = new BackendTestSupport.Answer();
        HttpApi.fetchCommentsRefresh(103, list);
        return (ApiCommentsList) list.await().data;
    }

    private static Bundle request(int commentId) {
        Bundle extras = new Bundle();
        extras.putInt("comment_id", commentId);
        extras.putInt("type", 1);
        return extras;
    }

    private static void retryUntilEmpty() throws Exception {
        assertTrue(PendingRequestQueue.loadPendingRequests());
        PendingRequestQueue.retryPending();
        DetailTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "[]".equals(PrefsUtil.getString("unfinished_request_list", ""));
            }
        });
    }

    @Test
    public void failedUpvoteIsSentAgain() throws Exception {
        ApiCommentsList.CommentItem comment = postAndFind("Upvote me later");
        PendingRequestQueue.addPendingRequest(1, request(comment.id));
        retryUntilEmpty();
        ApiCommentsList.CommentItem after = comments().comments[0];
        assertEquals(comment.id, after.id);
        assertEquals(1, after.likeCount);
        assertTrue(after.isLiked());
    }

    @Test
    public void failedDeleteIsSentAgain() throws Exception {
        ApiCommentsList.CommentItem comment = postAndFind("Delete me later");
        PendingRequestQueue.addPendingRequest(2, request(comment.id));
        retryUntilEmpty();
        assertEquals(0, comments().total);
    }
}
