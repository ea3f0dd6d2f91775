/*
 * Shows one comment thread in a RecyclerView, with row 0 bound as the thread's main comment and
 * the following rows as further comments. Rows are fetched page by page through HttpApi into the
 * private CommentAdapter, and a bottom edit box posts comments and replies. Each request hands
 * HttpApi the activity's eventBus, and answers come back on the main thread through three
 * @Subscribe handlers that branch on ListResult, PostResult or RequestError codes. Click listeners
 * owned by the activity are given to the adapter in onCreate and read row positions and items back
 * from view ids and tags set during binding. The reply listeners set the reply fields, the send
 * listener reads them, and addReplyToComment reuses them once a reply succeeds; likes and deletes
 * change the list before the server answers.
 */
package com.sysato.comic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.layouts.CommentEditView;
import com.sysato.comic.layouts.LoadingImageView;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.comment.CommentItemView2;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.ContainerViewHolder;
import com.sysato.comic.layouts.viewholders.LoadingViewHolder;
import com.sysato.comic.layouts.viewholders.TextViewHolder;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.comment.ApiCommentDetail;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.emojikeyboard.ui.widget.EmoticonsEditText;
import com.bravovio.web.ListResult;
import com.bravovio.web.RequestError;

import app.context.SdkConfig;
import app.config.ErrorCodes;
import app.selection.PendingRequestQueue;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launch intent must carry a thread id above -1 under intent_extra_first_param, or the
 * activity finishes in onCreate.
 */
public class EpisodeCommentDetailActivity extends DarkTitleBarActivity {

    private CommentEditView commentEditView;
    /**
     * Thread id read from the launch intent; it stays -1 until onCreate reads it.
     */
    private int targetId = -1;
    /**
     * Matched in onActivityResult to restore an editor draft and its line count.
     */
    private static final int REQUEST_CODE_COMMENT_VIEW = 10000;
    private EmoticonsEditText editText;
    private String replyToName;
    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    /**
     * 1 posts a new comment on replyCommentId, 2 posts a reply to replyUserId under
     * replyCommentId; onCreate starts it at 1 with replyCommentId set to targetId.
     */
    private int replyType;
    private int replyCommentId;
    /**
     * Kept after the box is cleared, because addReplyToComment builds the local reply row from it
     * once the server confirms.
     */
    private String replyContent;
    private int replyUserId;
    /**
     * Row index of the comment that receives a reply; it is passed to postReply as its last
     * argument.
     */
    private int replyPosition;
    /**
     * -1 until refreshCurrentUserId reads the stored id; compared with each row's user id to
     * decide where the option menu may open.
     */
    private int currentUserId = -1;

    /**
     * True when the visible extent plus the scroll offset reaches the content range, e.g. 1000 +
     * 1500 >= 2500. A list shorter than the view (offset 0, extent equal to range) also counts as
     * at the bottom.
     */
    protected boolean isScrolledToBottom(RecyclerView recyclerView) {
        return recyclerView != null && (recyclerView.computeVerticalScrollExtent() +
                recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange());
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // isLoading stops repeated scroll callbacks from sending more page requests while one
            // is pending; onGetCommentDetailEvent or a COMMENT_DETAIL error clears it.
            if (!isLoading && isScrolledToBottom(recyclerView)) {
                if (adapter.hasMore) {
                    isLoading = true;
                    // adapter.page counts the pages appended since the last clear, so it is the
                    // next page to request.
                    requestNextPage(targetId, adapter.page);
                }
            }

            // At the very top, where the list cannot scroll up, the elevation is removed; at any
            // other offset it is added.
            if (!EpisodeCommentDetailActivity.this.recyclerView.canScrollVertically(-1)) {
                removeElevation();
            } else {
                addElevation();
            }
        }
    };
    /**
     * Set only by the scroll listener; loadMoreListener requests a page without setting it.
     */
    private boolean isLoading;

    @Override
    public void exitWithTransition() {
        // The keyboard is closed before the exit transition starts.
        PrefsHelper.hideSoftInput(EpisodeCommentDetailActivity.this, editText);
        super.exitWithTransition();
    }

    /**
     * Needs the adapter to exist; the adapter compares this id with each row's user id when
     * binding the option button.
     */
    private void refreshCurrentUserId() {
        currentUserId = PrefsHelper.getUserId(getApplicationContext());
        adapter.setCurrentUserId(currentUserId);
    }

    /**
     * Set as every comment row's click listener, so tapping a row closes the keyboard.
     */
    private View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrefsHelper.hideSoftInput(EpisodeCommentDetailActivity.this, editText);
        }
    };
    /**
     * The launch intent, which is also returned as the result intent in the setResult calls.
     */
    private Intent data;

    /**
     * The loading row is sized to the display's full pixel width and height; setItemSize rebinds
     * so rows already bound pick up the size.
     */
    private void initDisplayMetrics() {
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);
        adapter.setItemSize(dm.widthPixels, dm.heightPixels);
    }

    private View.OnClickListener expandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's id is taken as the row position, and binding sets each item
            // view's id to its position. Negative ids are ignored.
            final int pos = v.getId();
            if (pos > -1) {
                // setExpanded is only called with true in this class, so a row expanded here stays
                // expanded.
                adapter.setExpanded(pos, true);
                adapter.notifyDataSetChanged();
            }
        }
    };
    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Login is checked before the tag is read, so a signed-out tap only opens the login
            // dialog.
            if (!UserSession.hasAccessToken()) {
                showFastLoginDialog();
                return;
            }

            final Object posTag = v.getTag();
            if (posTag != null) {
                // The tag is the row position given to setLikeTag during binding.
                final int pos = (Integer) posTag;
                final ApiCommentDetail.CommentItem commentItem = (ApiCommentDetail.CommentItem) adapter.getItem(pos);
                if (commentItem == null) {
                    return;
                }
                // A row already liked only shows a toast and sends nothing.
                if (commentItem.isLike()) {
                    Toast.makeText(EpisodeCommentDetailActivity.this, R.string.has_upvoted, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Liking a type 1 item also sets result code 1019 with the launch intent.
                if (commentItem.type == 1) {
                    setResult(1019, data);
                }
                // The like shows before the server answers: isLike becomes 1 and the count rises
                // by one. On failure the handlers pass the extras to PendingRequestQueue with kind
                // 1, and the local change stays.
                adapter.items.get(pos).isLike = 1;
                adapter.items.get(pos).likeCount++;
                adapter.notifyDataSetChanged();
                HttpApi.postCommentUpvote(commentItem.type, commentItem.id, eventBus, pos);
            }
        }
    };
    private View.OnClickListener commentReplyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first tag holds the clicked CommentItem; for items that are not type 1, the
            // second tag holds the row position.
            final Object commentItemTag = v.getTag(R.id.comment_reply_first_tag_index);
            if (commentItemTag != null) {
                final ApiCommentDetail.CommentItem commentItem = (ApiCommentDetail.CommentItem) commentItemTag;
                if (commentItem.type == 1) {
                    // 回复楼主
                    editText.setHint(R.string.edit_reply_author_text);

                    // Type 1 makes the send listener call postComment on this item's id.
                    replyType = 1;
                    replyCommentId = commentItem.id;
                } else {
                    // 回复评论
                    final Object replyPositionTag = v.getTag(R.id.comment_reply_second_tag_index);
                    // The position is kept so that addReplyToComment can append the reply to this
                    // row after a successful post.
                    replyPosition = (Integer) replyPositionTag;
                    editText.setHint(getString(R.string.edit_reply_somebody_text, commentItem.nickname));
                    replyType = 2;
                    replyCommentId = commentItem.id;
                    replyUserId = commentItem.userId;
                    replyToName = commentItem.nickname;
                }
                // Only the hint and the target change; text already typed stays in the box.
                PrefsHelper.showSoftInput(getApplicationContext(), editText);
            }
        }
    };
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard closes first, so it also closes when a check below stops the send.
            PrefsHelper.hideSoftInput(getApplicationContext(), editText);
            if (!SdkConfig.networkConnected) {
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG).show();
                return;
            }
            if (!UserSession.hasAccessToken()) {
                showFastLoginDialog();
                return;
            }
            replyContent = editText.getText().toString();
            // Empty text and text that isBlankString rejects both get the same message; only other
            // text is sent.
            if (TextUtils.isEmpty(replyContent)) {
                Toast.makeText(EpisodeCommentDetailActivity.this, R.string.detail_reply_content_null_text, Toast.LENGTH_LONG).show();
            } else {
                if (!isBlankString(replyContent)) {
                    // The POST_COMMENT and POST_REPLY branches of both result handlers call
                    // dismissProgressDialog.
                    showDialogById(1001);
                    // replyType picks the request: 1 creates a comment on replyCommentId; any
                    // other value replies to replyUserId under replyCommentId and sends the row
                    // position.
                    if (replyType == 1) {
                        HttpApi.postComment(replyCommentId, replyContent, eventBus);
                    } else {
                        HttpApi.postReply(replyCommentId, replyUserId, replyContent, eventBus, replyPosition);
                    }
                    // The box is cleared as soon as the request goes out, before the answer;
                    // replyContent still holds the text.
                    editText.setText("");
                } else {
                    Toast.makeText(EpisodeCommentDetailActivity.this, R.string.detail_reply_content_null_text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    private View.OnClickListener replyItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both tags must be set; the first is the tapped ReplyItem and the second is the row
            // of the comment that holds it.
            final Object item = v.getTag(R.id.comment_reply_first_tag_index);
            final Object pos = v.getTag(R.id.comment_reply_second_tag_index);
            if (item == null || pos == null) return;
            final ApiCommentDetail.ReplyItem replyItem = (ApiCommentDetail.ReplyItem) item;
            replyPosition = (Integer) pos;

            editText.setHint(getString(R.string.edit_reply_somebody_text, replyItem.nickname));
            replyType = 2;
            // The reply goes under the row's comment but is addressed to the tapped reply's
            // author. For example, tapping a reply by user 7 inside row 3 sends replyCommentId =
            // id of row 3 and replyUserId = 7.
            replyCommentId = adapter.items.get(replyPosition).id;
            replyUserId = replyItem.userId;
            replyToName = replyItem.nickname;

            PrefsHelper.showSoftInput(getApplicationContext(), editText);
        }
    };
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's id is compared as a user id; binding passes each row's userId
            // through setOptionItemUserId, and the menu opens only when it equals currentUserId.
            final int userId = v.getId();
            if (currentUserId == userId) {
                final Object itemTag = v.getTag(R.id.comment_option_first_tag_index);
                if (itemTag != null) {
                    final ApiCommentDetail.CommentItem commentItem = (ApiCommentDetail.CommentItem) itemTag;
                    final Object posTag = v.getTag(R.id.comment_option_second_tag_index);
                    if (posTag != null) {
                        // The second option tag is the row position that removeItem uses.
                        final int position = (int) posTag;
                        final PopupMenu popupMenu = new PopupMenu(EpisodeCommentDetailActivity.this, v);
                        popupMenu.getMenuInflater().inflate(R.menu.comment_detail_option_menu, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                final int itemId = item.getItemId();
                                if (itemId == R.id.option_delete) {
                                    final int type = commentItem.type;
                                    // Deleting a type 1 item sends the request, sets result code
                                    // 1018 with the launch intent and closes the screen without
                                    // waiting for the answer.
                                    if (type == 1) {
                                        // 删除评论
                                        HttpApi.deleteComment(type, commentItem.id, eventBus, position);
                                        setResult(1018, data);
                                        finish();
                                    } else {
                                        // 删除评论回复
                                        HttpApi.deleteComment(type, commentItem.id, eventBus, position);
                                        // Any other item is removed from the list at once, and row
                                        // 0's replyCount drops by one because row 0 displays that
                                        // count.
                                        adapter.removeItem(position);
                                        adapter.items.get(0).replyCount--;
                                        adapter.notifyDataSetChanged();
                                        popupMenu.dismiss();
                                    }
                                }
                                // Returning false reports the menu click as not consumed.
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                }
            }
        }
    };

    /**
     * Runs after POST_REPLY succeeds; it builds a ReplyItem from the stored user id and nickname
     * plus replyToName and replyContent.
     */
    private void addReplyToComment(Bundle extrasData) {
        // The target row comes from the result extras, not from the replyPosition field.
        final int position = extrasData.getInt("reply_pos");
        final ApiCommentDetail.ReplyItem replyItem = new ApiCommentDetail.ReplyItem();
        replyItem.userId = PrefsHelper.getUserId(getApplicationContext());
        replyItem.nickname = PrefsHelper.getNickname(getApplicationContext());
        replyItem.beReplyNickname = replyToName;
        replyItem.content = replyContent;

        final ApiCommentDetail.ReplyItem[] originReplyItem = adapter.items.get(position).replyData;
        if (originReplyItem != null) {
            // The array grows by one with the new reply last; for example, 2 existing replies give
            // a 3-slot array with the new reply at index 2.
            ApiCommentDetail.ReplyItem[] newReplyItems = Arrays.copyOf(originReplyItem, originReplyItem.length + 1);
            System.arraycopy(new ApiCommentDetail.ReplyItem[]{replyItem}, 0, newReplyItems, originReplyItem.length, 1);
            adapter.items.get(position).replyData = newReplyItems;
        } else {
            adapter.items.get(position).replyData = new ApiCommentDetail.ReplyItem[]{replyItem};
        }
        // The row is expanded so the new reply is visible, and only that row is rebound.
        adapter.setExpanded(position, true);
        adapter.notifyItemChanged(position);
    }

    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retry on the full-list error row switches to the loading row and reloads page 0.
            adapter.setFooterState(CommentAdapter.FOOTER_STATE_LOADING);
            requestComments(targetId, 0);
        }
    };
    private View.OnClickListener loadMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retry on the footer error row asks again for adapter.page, which did not advance
            // when that page failed.
            adapter.setFooterState(CommentAdapter.FOOTER_STATE_LOADING_MORE);
            requestNextPage(targetId, adapter.page);
        }
    };

    private void requestComments(int targetId, int page) {
        // Used for the first load and for reloads; later pages go through fetchCommentDetailMore.
        // Both deliver their answers to eventBus.
        HttpApi.fetchCommentDetail(targetId, page, eventBus);
    }

    private void requestNextPage(int targetId, int page) {
        HttpApi.fetchCommentDetailMore(targetId, page, eventBus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for REQUEST_CODE_COMMENT_VIEW restores the draft text and its line count
        // (default 1); an empty draft clears the box.
        if (REQUEST_CODE_COMMENT_VIEW == requestCode && resultCode == RESULT_OK) {

            String cache = data.getStringExtra("KEY_EDITOR_CONTENT");
            if (!TextUtils.isEmpty(cache)) {
                editText.setText(cache);
                int mEditViewLine = data.getIntExtra("INPUT_CONTENT_LINE_COUNT", 1);
                commentEditView.setEditViewLine(mEditViewLine);
            } else {
                editText.setText("");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.comment_title_text);
        setContentView(R.layout.comment_detail_view);
        data = getIntent();
        if (data != null) {
            targetId = data.getIntExtra("intent_extra_first_param", -1);
            // An id at or below -1 ends the activity before the list and editor are set up.
            if (targetId <= -1) {
                finish();
                return;
            }
        }
        recyclerView = (RecyclerView) findViewById(R.id.comment_detail_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter must exist before refreshCurrentUserId and initDisplayMetrics, which both
        // write into it.
        adapter = new CommentAdapter(this);

        adapter.setMoreClickListener(expandListener);
        adapter.setLikeClickListener(likeClickListener);
        adapter.setCommentReplyClickListener(commentReplyClickListener);
        adapter.setReplyItemClickListener(replyItemClickListener);
        adapter.setOptionClickListener(optionClickListener);
        adapter.setRetryClickListener(retryListener);
        adapter.setLoadMoreRetryListener(loadMoreListener);
        // Every listener is set before setAdapter, so view holders created on the first layout get
        // them.
        adapter.setItemClickListener(hideKeyboardListener);

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        refreshCurrentUserId();
        commentEditView = (CommentEditView) findViewById(R.id.comment_detail_edit_view);
        commentEditView.setSendClickListener(sendClickListener);
        editText = commentEditView.getEditView();

        // By default a send creates a new comment on targetId, until a reply listener changes the
        // target.
        editText.setHint(R.string.edit_reply_author_text);
        replyType = 1;
        replyCommentId = targetId;
        // Registered before the first request so its answer reaches the @Subscribe handlers.
        registerEventBus();
        requestComments(targetId, 0);

        initDisplayMetrics();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        PageObserver pageObserver = new PageObserver(this, "22");
        getLifecycle().addObserver(pageObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from reaching this activity after it is destroyed.
        unregisterEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCommentDetailEvent(ListResult result) {
        // The scroll guard is cleared whether or not the load worked.
        isLoading = false;
        if (result != null) {
            // hasMore takes result.success, so getItemCount adds a footer row after a successful
            // page.
            adapter.hasMore = result.success;
            ArrayList<ApiCommentDetail.CommentItem> items = result.items;
            // appendItems adds the rows, sets the footer state to NONE and advances page.
            adapter.appendItems(items);
        } else {
            // If row 0 exists, earlier pages are on screen, so the error goes in the footer;
            // otherwise the whole list becomes the error row.
            if (adapter.getItem(0) != null) {
                adapter.setFooterState(CommentAdapter.FOOTER_STATE_ERROR_LOAD_MORE);
            } else {
                adapter.setFooterState(CommentAdapter.FOOTER_STATE_ERROR);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetResultSuccess(PostResult result) {
        final int type = result.code;
        // Upvote failures are queued with kind 1; comment and reply posts close the progress
        // dialog; failed deletes are queued with kind 2.
        if (type == ErrorCodes.UPVOTE_REPLY || type == ErrorCodes.UPVOTE_COMMENT) {
            if (!result.isSuccess()) {
                PendingRequestQueue.addPendingRequest(1, result.extras);
            }
        } else if (type == ErrorCodes.POST_COMMENT || type == ErrorCodes.POST_REPLY) {
            dismissProgressDialog();
            if (result.isSuccess()) {
                if (type == ErrorCodes.POST_COMMENT) {
                    // 重新加载评论列表
                    adapter.clear();
                    // clear() sets page back to 0, so this reloads the thread from the first page.
                    requestComments(targetId, adapter.page);
                } else {
                    // A successful reply is appended locally to its row instead of reloading the
                    // list.
                    addReplyToComment(result.extras);
                }
            } else {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
            }
        } else if (type == ErrorCodes.DELETE_COMMENT || type == ErrorCodes.DELETE_REPLY) {
            if (!result.isSuccess()) {
                PendingRequestQueue.addPendingRequest(2, result.extras);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        final int type = error.code;
        // Handled like a null ListResult in onGetCommentDetailEvent.
        if (type == ErrorCodes.COMMENT_DETAIL) {
            isLoading = false;
            if (adapter.getItem(0) != null) {
                adapter.setFooterState(CommentAdapter.FOOTER_STATE_ERROR_LOAD_MORE);
            } else {
                adapter.setFooterState(CommentAdapter.FOOTER_STATE_ERROR);
            }
        } else if (type == ErrorCodes.UPVOTE_COMMENT || type == ErrorCodes.UPVOTE_REPLY) {
            PendingRequestQueue.addPendingRequest(1, error.extras);
        } else if (type == ErrorCodes.POST_COMMENT || type == ErrorCodes.POST_REPLY) {
            dismissProgressDialog();
            // A network error shows a fixed message, while a refused post shows the server's
            // message.
            Toast.makeText(this, R.string.detail_reply_fail_text, Toast.LENGTH_LONG).show();
        } else if (type == ErrorCodes.DELETE_COMMENT || type == ErrorCodes.DELETE_REPLY) {
            PendingRequestQueue.addPendingRequest(2, error.extras);
        }
    }

    @Override
    protected void onLoginSucceeded(int state) {
        super.onLoginSucceeded(state);
        // The signed-in user may have changed, so the id is read again and every row is rebound to
        // update the option buttons.
        refreshCurrentUserId();
        adapter.notifyDataSetChanged();
    }

    /**
     * Per-row flags after the row at position is removed: its flag goes and the flags of the rows
     * after it move up by one.
     */
    static SparseBooleanArray withoutRow(SparseBooleanArray states, int position) {
        // For example, flags {1:true, 3:true, 5:true} with position 3 give {1:true, 4:true}: key 3
        // is dropped and key 5 moves to 4.
        SparseBooleanArray shifted = new SparseBooleanArray();
        for (int i = 0; i < states.size(); i++) {
            int key = states.keyAt(i);
            if (key < position) {
                shifted.put(key, states.valueAt(i));
            } else if (key > position) {
                shifted.put(key - 1, states.valueAt(i));
            }
        }
        return shifted;
    }

    /**
     * Rows are comment items (type 0) plus at most one extra row. An empty list shows a single
     * loading row (1) or error row (2). A non-empty list with hasMore adds a footer that is either
     * an error row (2 or 4) or a loading-more row (3). View types reuse the footer state values.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private static final int FOOTER_STATE_ERROR = 2;
        private static final int FOOTER_STATE_ERROR_LOAD_MORE = 4;
        private static final int FOOTER_STATE_LOADING_MORE = 3;
        private static final int FOOTER_STATE_LOADING = 1;
        private static final int FOOTER_STATE_NONE = 0;
        /**
         * Whether a footer row follows the items; it starts true, takes each page's success flag
         * and is set to false by clear.
         */
        private boolean hasMore = true;
        private Context context;
        private int footerState = FOOTER_STATE_LOADING;
        private ArrayList<ApiCommentDetail.CommentItem> items;
        /**
         * Keys are adapter positions of rows whose replies are shown expanded, so removeItem must
         * shift them.
         */
        private SparseBooleanArray expandedState;
        /**
         * Bound used by getItem; appendItems, removeItem and clear update it.
         */
        private int dataCount;
        /**
         * Number of pages appended since the last clear, used as the next page to request.
         */
        private int page;
        /**
         * Display size in pixels from setItemSize; 0 until initDisplayMetrics runs.
         */
        private int itemWidth;
        private int itemHeight;
        private int currentUserId;
        private View.OnClickListener moreClickListener;
        private View.OnClickListener itemClickListener;
        private View.OnClickListener likeClickListener;
        private View.OnClickListener commentReplyClickListener;
        private View.OnClickListener replyItemClickListener;
        private View.OnClickListener retryListener;
        private View.OnClickListener loadMoreRetryListener;
        private View.OnClickListener optionClickListener;

        private CommentAdapter(Context context) {
            this.context = context;
            items = new ArrayList<>();
            expandedState = new SparseBooleanArray();
        }

        private void setRetryClickListener(View.OnClickListener listener) {
            retryListener = listener;
        }

        private void setLoadMoreRetryListener(View.OnClickListener listener) {
            loadMoreRetryListener = listener;
        }

        private void setItemClickListener(View.OnClickListener listener) {
            itemClickListener = listener;
        }

        /**
         * After a page, footerState is NONE, which getItemViewType shows as a loading-more footer
         * while hasMore is true.
         */
        private void appendItems(ArrayList<ApiCommentDetail.CommentItem> items) {
            this.items.addAll(items);
            if (this.items != null) {
                dataCount = this.items.size();
                footerState = FOOTER_STATE_NONE;
                page++;
            } else {
                dataCount = 0;
                footerState = FOOTER_STATE_ERROR;
            }
            notifyDataSetChanged();
        }

        private void setLikeClickListener(View.OnClickListener listener) {
            likeClickListener = listener;
        }

        private void setItemSize(int width, int height) {
            this.itemWidth = width;
            this.itemHeight = height;
            notifyDataSetChanged();
        }

        private void setMoreClickListener(View.OnClickListener listener) {
            moreClickListener = listener;
        }

        private void setOptionClickListener(View.OnClickListener listener) {
            this.optionClickListener = listener;
        }

        private void setReplyItemClickListener(View.OnClickListener listener) {
            this.replyItemClickListener = listener;
        }

        /**
         * Every state change rebinds the whole list.
         */
        private void setFooterState(int state) {
            footerState = state;
            notifyDataSetChanged();
        }

        private void setCurrentUserId(int userId) {
            this.currentUserId = userId;
        }

        private void setExpanded(int pos, boolean expanded) {
            // SparseBooleanArray.append stores like put, adding or replacing the flag for pos.
            expandedState.append(pos, expanded);
        }

        /**
         * The caller must notify the change. The flags are rebuilt so each one stays with its row;
         * for example, removing row 2 moves row 3's flag to 2.
         */
        private void removeItem(int position) {
            items.remove(position);
            dataCount = items.size();
            expandedState = withoutRow(expandedState, position);
        }

        /**
         * Checks against dataCount and returns null past the last item, which the activity uses to
         * tell an empty list from one with pages loaded.
         */
        private Object getItem(int position) {
            if (items == null) {
                return null;
            }

            if (position >= dataCount) {
                return null;
            }

            if (items.get(position) == null) {
                return null;
            }

            return items.get(position);
        }

        /**
         * With an empty list and hasMore false, getItemCount is 1 and that row is the loading row
         * until the reload arrives.
         */
        private void clear() {
            page = 0;
            items.clear();
            dataCount = 0;
            hasMore = false;
            footerState = FOOTER_STATE_LOADING;
            notifyDataSetChanged();
        }

        private void setCommentReplyClickListener(View.OnClickListener listener) {
            this.commentReplyClickListener = listener;
        }

        @Override
        public int getItemCount() {
            // For example, 20 items with hasMore give 21 rows, row 20 being the footer; an empty
            // list gives one row.
            if (items == null || items.size() == 0) return 1;
            return items.size() + (hasMore ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // An empty list shows the loading row only in state LOADING; every other state shows
            // the error row.
            if (items == null || items.size() == 0) {
                //列表数据为空
                if (footerState == FOOTER_STATE_LOADING) {
                    //正在加载中
                    return 1;
                } else {
                    return FOOTER_STATE_ERROR;
                }

            } else if (position < items.size()) {
                return 0;
            } else {
                // Each error state uses its own view type.
                if (footerState == FOOTER_STATE_ERROR
                        || footerState == FOOTER_STATE_ERROR_LOAD_MORE) {
                    return footerState;
                }
                // Any footer state other than the two errors, including NONE, shows the
                // loading-more row.
                return FOOTER_STATE_LOADING_MORE;
            }
        }


        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            int type = getItemViewType(position);
            switch (type) {
                case 0: {
                    final Object data = getItem(position);
                    if (data != null && data instanceof ApiCommentDetail.CommentItem) {
                        final ApiCommentDetail.CommentItem item = (ApiCommentDetail.CommentItem) data;
                        final CommentViewHolder commentHolder = (CommentViewHolder) holder;
                        commentHolder.commentView.setAvatar(item.headIcon);
                        commentHolder.commentView.setContent(item.content);
                        commentHolder.commentView.setNickName(item.nickname);
                        commentHolder.commentView.setUpdateTime(item.createdAt);
                        commentHolder.commentView.setLevel(item.level);
                        commentHolder.commentView.setReplyItems(item.replyData, position);
                        commentHolder.commentView.setVipVisible(item.isVip(), item.isAvVip());
                        commentHolder.commentView.setIsAuthor(item.isAuthor == 1);
                        // Row 0 is bound as the thread's main comment and shows its reply count;
                        // every other row gets 0.
                        if (position == 0) {
                            // 楼主
                            commentHolder.commentView.setReplyLandLordText(item.replyCount);
                            commentHolder.commentView.setLandLord(true);
                        } else {
                            commentHolder.commentView.setLandLord(false);
                            commentHolder.commentView.setReplyLandLordText(0);
                        }

                        // Rows with no stored flag are collapsed.
                        final boolean isExpanded = expandedState.get(position, false);
                        commentHolder.commentView.setCommentReplyStretch(isExpanded);
                        commentHolder.commentView.setMorePosition(position);
                        commentHolder.commentView.setMoreClickListener(moreClickListener);
                        commentHolder.commentView.setIsLike(item.isLike);


                        // The like listener reads this position back from the view tag.
                        commentHolder.commentView.setLikeTag(position);
                        commentHolder.commentView.setLikeCount(item.likeCount);
                        commentHolder.commentView.setLikeClickListener(likeClickListener);

                        // The option button shows only on rows whose userId equals the signed-in
                        // id.
                        commentHolder.commentView.setOptionVisibility(currentUserId == item.userId);
                        commentHolder.commentView.setOptionItemUserId(item.userId);
                        commentHolder.commentView.setOptionItem(item);
                        commentHolder.commentView.setOptionItemPosition(position);
                        commentHolder.commentView.setOptionClickListener(optionClickListener);

                        commentHolder.commentView.setItemData(item, position);
                        commentHolder.commentView.setCommentItemReplyClickListener(commentReplyClickListener);
                        commentHolder.commentView.setReplyItemClickListener(replyItemClickListener);

                        // The view id carries the position that expandListener reads.
                        commentHolder.commentView.setId(position);
                        commentHolder.commentView.setOnClickListener(itemClickListener);
                        commentHolder.commentView.resetLayout();
                    }
                    break;
                }
                case 1: {
                    // 加载中
                    final LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
                    // The lone loading row fills the display size given by setItemSize.
                    loadingHolder.loadingView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
                    break;
                }
                case FOOTER_STATE_ERROR: {
                    // 错误
                    final TextViewHolder noContentHolder = (TextViewHolder) holder;
                    // The lone error row fills its parent.
                    noContentHolder.textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    break;
                }
                case FOOTER_STATE_LOADING_MORE: {
                    // 加载更多中
                    final ContainerViewHolder loadingMoreHolder = (ContainerViewHolder) holder;
                    // Footer rows span the display width at the loading_more_height dimension.
                    loadingMoreHolder.container.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,
                            (int) context.getResources().getDimension(R.dimen.loading_more_height)));
                    break;
                }
                case FOOTER_STATE_ERROR_LOAD_MORE: {
                    // 加载出错
                    final TextViewHolder textViewHolder = (TextViewHolder) holder;
                    textViewHolder.textView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,
                            (int) context.getResources().getDimension(R.dimen.loading_more_height)));
                    break;
                }
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0: {
                    final CommentItemView2 commentItemView2 = new CommentItemView2(context);
                    return new CommentViewHolder(commentItemView2);
                }
                case FOOTER_STATE_LOADING: {
                    // 加载中
                    final LoadingView loadingView = new LoadingView(context);
                    return new LoadingViewHolder(loadingView);
                }
                case FOOTER_STATE_ERROR: {
                    // 加载失败
                    final TextView errorView = (TextView) LayoutInflater.from(context)
                            .inflate(R.layout.loading_error_textview, parent, false);
                    // The retry listener is attached when the view is created, not on each bind.
                    errorView.setOnClickListener(retryListener);
                    return new TextViewHolder(errorView);
                }
                case FOOTER_STATE_LOADING_MORE: {
                    // 加载更多
                    final LoadingImageView loadingImageView = new LoadingImageView(context);
                    loadingImageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new ContainerViewHolder(loadingImageView);
                }
                case FOOTER_STATE_ERROR_LOAD_MORE: {
                    // 加载更多失败
                    final TextView textView = (TextView) LayoutInflater.from(context)
                            .inflate(R.layout.loading_error_textview, parent, false);
                    // This error row retries the next page, while the full-list error row reloads
                    // page 0.
                    textView.setOnClickListener(loadMoreRetryListener);
                    return new TextViewHolder(textView);
                }
            }
            return null;
        }

        /**
         * Holds the row's CommentItemView2, which the adapter fills on every bind.
         */
        private static class CommentViewHolder extends BaseViewHolder {
            private CommentItemView2 commentView;

            private CommentViewHolder(View view) {
                super(view);
                this.commentView = (CommentItemView2) view;
            }
        }
    }
}
