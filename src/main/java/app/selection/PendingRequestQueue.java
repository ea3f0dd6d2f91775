/*
 * Keeps a saved queue of comment upvote and delete requests and retries them one by one. Each
 * request is stored as a JSON string inside a JSON array. After each add or removal the whole
 * array is written back to preferences under unfinished_request_list, so the queue outlives the
 * process. loadPendingRequests must run first: it reloads the array and creates the private
 * EventBus that carries retry results to a subscribed queue instance. retryPending sends only the
 * head; a PostResult with a message removes the head and sends the next, so requests go out in
 * order.
 */
package app.selection;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.PostResult;
import com.bravovio.util.PrefsUtil;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PendingRequestQueue {
    /**
     * Created once by loadPendingRequests and passed to each HttpApi retry call, so that call's
     * result reaches onGetResultSuccess.
     */
    private static EventBus eventBus;
    /**
     * Index 0 holds the next request to retry. Stays null until the queue is loaded or a request
     * is first added.
     */
    private static JSONArray pendingRequests = null;

    /**
     * fastjson writes and reads this class through its getters and setters, and the no-arg
     * constructor lets it create instances while parsing.
     */
    private static class PendingRequest implements Serializable {
        private int commentId;
        private int type;
        private int action;
        private static final long serialVersionUID = -436820542377254363L;

        public int getCommentId() {
            return commentId;
        }

        public void setCommentId(int commentId) {
            this.commentId = commentId;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public PendingRequest() {
        }
    }

    /**
     * Creates the array on first use if nothing was loaded. Appends the request as a JSON string
     * rather than a nested object, then saves the whole list.
     */
    public static void addPendingRequest(int action, Bundle bundle) {
        if (pendingRequests == null) pendingRequests = new JSONArray();

        PendingRequest pr = new PendingRequest();
        populatePendingRequest(pr, action, bundle);
        String serialized = JSON.toJSONString(pr);
        pendingRequests.add(serialized);

        PrefsUtil.putString("unfinished_request_list", pendingRequests.toJSONString());
    }

    /**
     * With an empty queue, the stored list is set to an empty string instead.
     */
    private static void removeFirstPending() {
        if (pendingRequests.size() > 0) {
            pendingRequests.remove(0);
            PrefsUtil.putString("unfinished_request_list", pendingRequests.toJSONString());
        } else {
            PrefsUtil.putString("unfinished_request_list", "");
        }
    }

    private static void populatePendingRequest(PendingRequest pr, int action, Bundle bundle) {
        pr.setAction(action);

        switch (action) {
            case 1:
            case 2:
                pr.setCommentId(bundle.getInt("comment_id"));
                pr.setType(bundle.getInt("type"));
                break;

            default:
                removeFirstPending();
                break;
        }
    }

    /**
     * An id of 0 cannot be sent, so that entry is dropped and the next one is tried right away.
     * Types 1 and 2 are sent. Any other type is dropped without sending.
     */
    private static void retryDeleteRequest(int type, int id) {
        if (id == 0) {
            removeFirstPending();
            retryPending();
            return;
        } else {
            switch (type) {
                case 1:
                case 2:
                    HttpApi.deleteComment(type, id, eventBus, -1);
                    break;

                default:
                    removeFirstPending();
                    break;
            }
        }
    }

    /**
     * Same rules as retryDeleteRequest, but sends an upvote.
     */
    private static void retryUpvoteRequest(int type, int id) {
        if (id == 0) {
            removeFirstPending();
            retryPending();
            return;
        }

        switch (type) {
            case 1:
            case 2:
                HttpApi.postCommentUpvote(type, id, eventBus, -1);
                break;

            default:
                removeFirstPending();
                break;
        }
    }

    private static void retryFirstRequest() {
        // Entries are JSON strings, so the head is read as a string and then parsed a second time
        // into a PendingRequest.
        String element = pendingRequests.getString(0);

        PendingRequest pr = JSON.parseObject(element, PendingRequest.class);
        // Callers queue a failed upvote as action 1 and a failed delete as action 2.
        switch (pr.action) {
            case 1:
                retryUpvoteRequest(pr.type, pr.getCommentId());
                break;

            case 2:
                retryDeleteRequest(pr.type, pr.getCommentId());
                break;

            default:
                removeFirstPending();
                break;
        }
    }

    /**
     * Runs on the main thread for results posted to the private bus. A result with a message
     * counts as done: the head is removed and the next request is sent. A null message leaves the
     * head in place for a later retryPending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetResultSuccess(PostResult result) {
        if (result == null) return;
        if (result.message != null) {
            removeFirstPending();
            retryPending();
        }
    }

    /**
     * Replaces the in-memory queue with the stored list and returns whether anything is waiting.
     * The null check in the return covers a list that did not parse. The bus and its subscriber
     * are set up only on the first call, so later calls register no second listener.
     */
    public static boolean loadPendingRequests() {
        String savedList = PrefsUtil.getString("unfinished_request_list", "");
        pendingRequests = JSON.parseArray(savedList);
        if (eventBus == null) {
            eventBus = new EventBus();
            eventBus.register(new PendingRequestQueue());
        }
        return pendingRequests != null && pendingRequests.size() > 0;
    }

    /**
     * Does nothing when the queue is null or empty.
     */
    public static void retryPending() {
        if (pendingRequests != null && pendingRequests.size() > 0) {
            retryFirstRequest();
        }
    }
}
