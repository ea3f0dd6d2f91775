/*
 * Shows one comment thread for a topic id taken from the launching intent, and lets the logged-in
 * user page through it, like entries, reply and delete their own entries. Requests go out through
 * HttpApi with the activity's eventBus, and the results come back on the main thread to the
 * @Subscribe handlers, which feed CommentAdapter and set its state. That state decides whether the
 * list is a single placeholder row or comment rows with an optional footer. Row clicks reach
 * listeners in the activity, which find their row through the view ids and tags set while binding.
 * The reply fields (replyType, targetCommentId, replyUserId, replyPosition, replyNickName,
 * sendContent) are shared: reply clicks set them, and both the send click and appendLocalReply
 * read them later.
 */
package com.sysato.comic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import com.sysato.comic.layouts.viewholders.SimpleViewHolder;
import com.sysato.comic.layouts.viewholders.TextViewHolder;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.comment.ApiCommentDetail;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.emojikeyboard.ui.widget.EmoticonsEditText;
import com.bravovio.util.NumberUtils;
import com.bravovio.web.ListResult;
import com.bravovio.web.RequestError;

import app.config.ErrorCodes;
import app.context.SdkConfig;
import app.selection.PendingRequestQueue;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommentDetailActivity extends DarkTitleBarActivity {

    /**
     * A single RecyclerView adapter whose row layout depends on state. For example, with 3
     * comments and hasMore true, getItemCount is 4: positions 0 to 2 are TYPE_COMMENT and position
     * 3 is the footer, which is either TYPE_LOADING_MORE or TYPE_LOADING_MORE_ERROR.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private Context context;
        private ArrayList<ApiCommentDetail.CommentItem> comments;
        private int width;
        private int height;

        /**
         * The view type constants also serve as the values of state, so one int both names the
         * list's status and selects row layouts.
         */
        private static final int TYPE_COMMENT = 0;
        private static final int TYPE_LOADING = 1;
        private static final int TYPE_ERROR = 2;
        private static final int TYPE_LOADING_MORE = 3;
        private static final int TYPE_LOADING_MORE_ERROR = 4;
        private static final int TYPE_EMPTY = 5;

        /**
         * 当前服务器返回的item总个数
         */
        private int dataCount;
        /**
         * 是否可以继续加载
         */
        private boolean hasMore = true;

        /**
         * 第一页加载失败时的重试
         */
        private View.OnClickListener retryClickListener;
        /**
         * 底部加载更多失败的重试
         */
        private View.OnClickListener loadMoreRetryClickListener;
        /**
         * 下一次加载的页码
         */
        private int page;
        /**
         * 当前列表显示状态
         */
        private int state = TYPE_LOADING;

        /**
         * The constructor casts the item view, so this holder must only wrap a CommentItemView2,
         * as the TYPE_COMMENT branch does.
         */
        private static class CommentViewHolder extends BaseViewHolder {

            private CommentItemView2 commentView;

            private CommentViewHolder(View itemView) {
                super(itemView);
                commentView = (CommentItemView2) itemView;
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each error row gets its retry listener when the row is created, not when it is
            // bound, so the listeners must be set before the first error row appears; onCreate
            // does this before setAdapter.
            switch (viewType) {
                case TYPE_LOADING:
                    LoadingView loadingView = new LoadingView(context);
                    return new LoadingViewHolder(loadingView);
                case TYPE_ERROR:
                    TextView loadingTextView = (TextView)LayoutInflater.from(context).inflate(R.layout.loading_error_textview, parent, false);
                    loadingTextView.setOnClickListener(retryClickListener);
                    return new TextViewHolder(loadingTextView);
                case TYPE_LOADING_MORE:
                    LoadingImageView autoLoadingImageView = new LoadingImageView(context);
                    AbsListView.LayoutParams clickableParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    autoLoadingImageView.setLayoutParams(clickableParams);
                    return new ContainerViewHolder(autoLoadingImageView);
                case TYPE_LOADING_MORE_ERROR:
                    TextView loadingErrorTextView = (TextView)LayoutInflater.from(context).inflate(R.layout.loading_error_textview, parent,false);
                    loadingErrorTextView.setOnClickListener(loadMoreRetryClickListener);
                    return new TextViewHolder(loadingErrorTextView);
                case TYPE_EMPTY:
                    View view = LayoutInflater.from(context).inflate(R.layout.loading_empty_view, parent, false);
                    TextView tipTextView = view.findViewById(R.id.loading_empty_text);
                    tipTextView.setText(R.string.comment_deleted);
                    // The empty view is sized to fill the parent, so the deleted-comment message
                    // takes up the whole list area.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    view.setLayoutParams(params);
                    return new SimpleViewHolder(view);
                case TYPE_COMMENT:
                    CommentItemView2 commentView = new CommentItemView2(context);
                    return new CommentViewHolder(commentView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Placeholder rows are sized from width and height, which setSize fills with the
            // screen size in pixels; until then both are 0.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_LOADING: {
                    LoadingViewHolder lvh = (LoadingViewHolder)holder;
                    lvh.loadingView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                }
                break;
                case TYPE_LOADING_MORE: {
                    ContainerViewHolder cvh = (ContainerViewHolder)holder;
                    // The footer is full width, and its height comes from the loading_more_height
                    // dimension resource; the load-more error row below uses the same size.
                    cvh.container.setLayoutParams(new LinearLayout.LayoutParams(width, (int)context.getResources().getDimension(R.dimen.loading_more_height)));
                }
                break;
                case TYPE_ERROR: {
                    TextViewHolder tvh = (TextViewHolder)holder;
                    LinearLayout.LayoutParams llayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    tvh.textView.setLayoutParams(llayoutParams);
                }
                break;
                case TYPE_LOADING_MORE_ERROR: {
                    TextViewHolder tvh = (TextViewHolder)holder;
                    LinearLayout.LayoutParams llayoutParams = new LinearLayout.LayoutParams(width, (int)context.getResources().getDimension(R.dimen.loading_more_height));
                    tvh.textView.setLayoutParams(llayoutParams);
                }
                break;
                case TYPE_COMMENT:
                    //评论条目
                    Object objData = getItem(position);
                    // Binding is skipped when getItem yields nothing, for example for a position
                    // at or past dataCount.
                    if(objData == null || !(objData instanceof ApiCommentDetail.CommentItem))
                        return;
                    ApiCommentDetail.CommentItem comment = (ApiCommentDetail.CommentItem)objData;
                    CommentViewHolder mvh = (CommentViewHolder)holder;
                    mvh.commentView.setAvatar(comment.headIcon);
                    mvh.commentView.setContent(comment.content);
                    mvh.commentView.setNickName(comment.nickname);
                    mvh.commentView.setUpdateTime(comment.createdAt);
                    mvh.commentView.setLevel(comment.level);
                    mvh.commentView.setReplyItems(comment.replyData, position);
                    mvh.commentView.setVipVisible(comment.isVip(), comment.isAvVip());
                    mvh.commentView.setIsAuthor(comment.isAuthor == 1);
                    // Position 0 is treated as the thread's top comment: only it shows the reply
                    // count and the setLandLord mark. The else branch clears both because row
                    // views are recycled.
                    if(position == 0) {
                        //第一个评论
                        mvh.commentView.setReplyLandLordText(comment.replyCount);
                        mvh.commentView.setLandLord(true);
                    } else {
                        mvh.commentView.setLandLord(false);
                        mvh.commentView.setReplyLandLordText(0);
                    }

                    // Expanded replies are keyed by list position; removeComment shifts them.
                    boolean reply = replyStretchStates.get(position,false);
                    // Positions that were never expanded read as false, so replies start
                    // collapsed.
                    mvh.commentView.setCommentReplyStretch(reply);
                    // The row position is stored on the view in several ways here; the activity
                    // listeners read it back from view ids and tags to find the row.
                    mvh.commentView.setMorePosition(position);
                    mvh.commentView.setMoreClickListener(moreClickListener);
                    mvh.commentView.setIsLike(comment.isLike);
                    mvh.commentView.setLikeTag(position);
                    mvh.commentView.setLikeCount(comment.likeCount);
                    mvh.commentView.setLikeClickListener(likeClickListener);
                    // The option control shows only on the current user's own comments;
                    // currentUserId stays at the int default 0 until setCurrentUserId is called.
                    mvh.commentView.setOptionVisibility(currentUserId == comment.userId);
                    mvh.commentView.setOptionItemUserId(comment.userId);
                    mvh.commentView.setOptionItem(comment);
                    mvh.commentView.setOptionItemPosition(position);
                    mvh.commentView.setOptionClickListener(optionClickListener);
                    mvh.commentView.setItemData(comment, position);
                    mvh.commentView.setCommentItemReplyClickListener(commentReplyClickListener);
                    mvh.commentView.setReplyItemClickListener(replyItemClickListener);
                    // Making the row's view id equal to its position lets click handlers recover
                    // the row from the id alone.
                    mvh.commentView.setId(position);
                    mvh.commentView.setOnClickListener(itemClickListener);
                    mvh.commentView.resetLayout();
                    break;
            }
        }

        /**
         * Returns null when there is no list, when the position is at or past dataCount, or when
         * the slot holds null. With an empty list, getItem(0) is null because 0 >= 0, and the
         * event handlers use this to tell a first-page failure from a load-more failure.
         */
        private Object getItem(int position) {
            if(comments == null)
                return null;
            if(position >= dataCount)
                return null;

            if(comments.get(position) == null)
                return null;

            return comments.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // In these three states the whole list shows one placeholder whatever the position, so
            // comment rows are hidden even if some are loaded.
            if(state == CommentAdapter.TYPE_LOADING || state == CommentAdapter.TYPE_EMPTY || state == CommentAdapter.TYPE_ERROR)
                return state;

            // The row just past the last comment is the footer; it exists only when getItemCount
            // added one for hasMore.
            if(comments != null && position == comments.size()) {

                if(state == CommentAdapter.TYPE_LOADING_MORE_ERROR)
                    return CommentAdapter.TYPE_LOADING_MORE_ERROR;
                else
                    return CommentAdapter.TYPE_LOADING_MORE;
            }
            return CommentAdapter.TYPE_COMMENT;
        }

        @Override
        public int getItemCount() {
            // With no comments there is still exactly one row, so the loading, error or empty
            // placeholder has a place to show.
            if(comments == null || comments.size() == 0) {
                return 1;
            }
            return comments.size() + (hasMore?1:0);
        }

        /**
         * Prepares a reload from page 0. Setting hasMore to false drops the footer and stops the
         * scroll listener from asking for more until the next response sets it from
         * listResult.success.
         */
        private void reset() {
            page = 0;
            comments.clear();
            dataCount = 0;
            hasMore = false;
            state = CommentAdapter.TYPE_LOADING;
            notifyDataSetChanged();
        }

        private void setCommentReplyClickListener(View.OnClickListener listener) {
            commentReplyClickListener = listener;
        }

        /**
         * 加载第一页时首行错误重试
         * @param listener 重试时的回调函数
         */
        private void setRetryClickListener(View.OnClickListener listener) {
            retryClickListener = listener;
        }

        /**
         * 加载更多时末行错误重试
         * @param listener 重试时的回调函数
         */
        private void setLoadMoreRetryClickListener(View.OnClickListener listener) {
            loadMoreRetryClickListener = listener;
        }

        /**
         * 用户点击评论条目
         * @param listener 回调函数
         */
        private void setItemClickListener(View.OnClickListener listener) {
            itemClickListener = listener;
        }

        /**
         * Appends one page of results. The list must not be null, because ArrayList.addAll throws
         * on null. page moves forward only when the list is non-empty afterwards: a first page of
         * 20 items gives dataCount 20 and page 1 for the next fetch, while an empty first page
         * sets TYPE_EMPTY and leaves page at 0.
         */
        private void addComments(ArrayList<ApiCommentDetail.CommentItem> list) {
            comments.addAll(list);
            if(comments != null && comments.size() > 0) {
                dataCount = comments.size();
                page++;
                state = TYPE_COMMENT;
            }
            else {
                dataCount = 0;
                state = TYPE_EMPTY;
            }
            notifyDataSetChanged();
        }

        /**
         * 点赞
         * @param listener 回调函数
         */
        private void setLikeClickListener(View.OnClickListener listener) {
            likeClickListener = listener;
        }

        /**
         * 设置宽高
         * @param width 宽度,像素
         * @param height 高度,像素
         */
        private void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            // A full rebind lets the placeholder rows pick up the new size.
            notifyDataSetChanged();
        }

        /**
         * 点击更多时的回调
         * @param listener 回调函数
         */
        private void setMoreClickListener(View.OnClickListener listener) {
            moreClickListener = listener;
        }

        /**
         * 用户点击评论里的选项
         * @param listener 回调函数
         */
        private void setOptionClickListener(View.OnClickListener listener) {
            this.optionClickListener = listener;
        }

        /**
         * 用户点击回复
         * @param listener 回调函数
         */
        private void setReplyItemClickListener(View.OnClickListener listener) {
            replyItemClickListener = listener;
        }

        /**
         * Changes the list's status and rebinds every row; the retry and error paths use it to
         * switch placeholders.
         */
        private void setState(int type) {
            state = type;
            notifyDataSetChanged();
        }

        private void setCurrentUserId(int id) {
            currentUserId = id;
        }

        /**
         * 各条评论的回复是否展开
         */
        private SparseBooleanArray replyStretchStates;

        private CommentAdapter(Context context) {
            this.context = context;
            comments = new ArrayList<>();
            replyStretchStates = new SparseBooleanArray();
        }

        /**
         * 点击评论进行回复
         */
        private View.OnClickListener commentReplyClickListener;

        /**
         * 点击回复进行回复
         */
        private View.OnClickListener replyItemClickListener;

        private void setReplyStretch(int position, boolean reply) {
           // SparseBooleanArray.append replaces the value for a key that already exists. This
           // activity only ever passes true, so replies stay expanded once opened.
           replyStretchStates.append(position,reply);
        }

        /**
         * Removes the row and moves the expanded flags of the rows after it up by one.
         */
        private void removeComment(int position) {
            // dataCount is updated to the new size so getItem's bound stays in range. The caller
            // must notify the adapter itself.
            comments.remove(position);
            dataCount = comments.size();
            replyStretchStates = EpisodeCommentDetailActivity.withoutRow(replyStretchStates, position);
        }

        /**
         * 点击展开更多回复
         */
        private View.OnClickListener moreClickListener;

        /**
         * 当前登录用户Id
         */
        private int currentUserId;
        /**
         * 点赞
         */
        private View.OnClickListener likeClickListener;
        /**
         * 评论的选项菜单
         */
        private View.OnClickListener optionClickListener;
        /**
         * 点击评论条目
         */
        private View.OnClickListener itemClickListener;
    }

    private CommentAdapter adapter;
    private EmoticonsEditText inputEditText;
    /**
     * Kept so it can be handed back through setResult with result codes 1018 and 1019.
     */
    private Intent originalIntent;
    /**
     * -1 means no topic; onCreate finishes the activity when the id is -1 or less.
     */
    private int topicId = -1;
    private CommentEditView editView;

    /**
     * 登录用户Id
     */
    private int currentUserId = -1;
    /**
     * 回复类型, 1为回复评论, 2为回复用户
     */
    private int replyType;
    /**
     * 回复的评论Id
     */
    private int targetCommentId;
    /**
     * 回复的用户的Id
     */
    private int replyUserId;
    /**
     * 回复所在评论在列表中的位置
     */
    private int replyPosition;
    /**
     * 用户点击发送获得的内容
     */
    private String sendContent;
    /**
     * 回复的用户昵称
     */
    private String replyNickName;
    /**
     * Drives paging and the title bar elevation from scroll events.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Asks for the next page only when the list is at the bottom, no page request is in
            // flight, and the last response allowed more. isLoadingMore is cleared again when a
            // ListResult arrives or a COMMENT_DETAIL request fails.
            if(!isLoadingMore && isScrolledToBottom(recyclerView) && adapter.hasMore)
            {
                isLoadingMore = true;
                loadMoreComments(topicId, adapter.page);
            }
            // canScrollVertically(-1) is false at the very top, so the title bar shadow is removed
            // there and added back once content scrolls under it.
            if (!CommentDetailActivity.this.recyclerView.canScrollVertically(-1)) {
                removeElevation();
            } else {
                addElevation();
            }
        }
    };
    /**
     * 加载更多标志, 防止重复加载
     */
    private boolean isLoadingMore;
    /**
     * Treats the list as at the bottom when the visible extent plus the scroll offset reaches the
     * total range. For example, range 2000, extent 800 and offset 1200 gives 2000 >= 2000, which
     * is true. A list shorter than the screen also counts, since its offset is 0 and its extent
     * equals its range.
     */
    protected boolean isScrolledToBottom(RecyclerView mListView)
    {
        if(mListView == null)
            return false;
        return (mListView.computeVerticalScrollExtent() + mListView.computeVerticalScrollOffset()) >= mListView.computeVerticalScrollRange();
    }
    private RecyclerView recyclerView;
    /**
     * Checks run in order: hide the keyboard, then require a network, then a session token, then
     * non-empty and non-blank text. Only after these does it show the progress dialog and send the
     * request.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            PrefsHelper.hideSoftInput(getApplicationContext(),inputEditText);

            if (!SdkConfig.networkConnected) {
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG).show();
                return;
            }
            if(TextUtils.isEmpty(UserSession.getInstance().accessToken)) {
               showFastLoginDialog();
                return;
            }

            sendContent = inputEditText.getText().toString();
            if(TextUtils.isEmpty(sendContent)) {
                Toast.makeText(CommentDetailActivity.this, R.string.detail_reply_content_null_text,Toast.LENGTH_LONG).show();
            } else {
                if(isBlankString(sendContent)) {
                    Toast.makeText(CommentDetailActivity.this, R.string.detail_reply_content_null_text,Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dialog 1001 is dismissed by onGetResultSuccess or onRequestError when a
                // POST_COMMENT or POST_REPLY result arrives.
                showDialogById(1001);
                // replyType 1 posts a comment on targetCommentId; any other value posts a reply to
                // replyUserId, and passes replyPosition so the result can place the reply in the
                // right row.
                if(replyType == 1)
                    HttpApi.postComment(targetCommentId, sendContent, eventBus);
                else
                    HttpApi.postReply(targetCommentId, replyUserId, sendContent, eventBus, replyPosition);
                // The input is cleared at once, but sendContent keeps the text so appendLocalReply
                // can show it after the post succeeds.
                inputEditText.setText("");
            }
        }
    };
    private View.OnClickListener hideInputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrefsHelper.hideSoftInput(CommentDetailActivity.this, inputEditText);
        }
    };

    /**
     * The clicked view's id carries the row position. View.NO_ID is -1, so views without an id are
     * ignored.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = v.getId();
            if(position > -1) {
                adapter.setReplyStretch(position, true);
                adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * The like is shown right away: the row is marked liked and its count is incremented before
     * the request is sent. A failed upvote is later queued through PendingRequestQueue with type 1
     * rather than undone here.
     */
    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(TextUtils.isEmpty(UserSession.getInstance().accessToken)) {
                showFastLoginDialog();
            } else{
                Object targetId = v.getTag();
                if(targetId != null){
                    int position = (int)targetId;
                    ApiCommentDetail.CommentItem item = (ApiCommentDetail.CommentItem)adapter.getItem(position);
                    if(item == null)
                        return;
                    if(item.isLike()){
                        Toast.makeText(CommentDetailActivity.this, R.string.has_upvoted,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Liking a type 1 entry sets result code 1019 with the launching intent, so
                    // the caller is told when this screen closes.
                    if(item.type == 1){
                        setResult(1019,originalIntent);
                    }
                    adapter.comments.get(position).isLike = 1;
                    adapter.comments.get(position).likeCount++;
                    adapter.notifyDataSetChanged();
                    HttpApi.postCommentUpvote(item.type, item.id, eventBus, position);
                }
            }
        }
    };
    /**
     * Clicking reply on a row sets the reply target. A type 1 item is answered as a comment
     * (replyType 1); any other item is answered as a reply to that row's author, at the position
     * held in the second tag.
     */
    private View.OnClickListener commentReplyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tItem = v.getTag(R.id.comment_reply_first_tag_index);
            if(tItem != null){
                ApiCommentDetail.CommentItem item = (ApiCommentDetail.CommentItem)tItem;
                if(item.type == 1){
                    inputEditText.setHint(R.string.edit_reply_author_text);
                    replyType = 1;
                    targetCommentId = item.id;
                } else{
                    tItem = v.getTag(R.id.comment_reply_second_tag_index);
                    replyPosition = (int)tItem;
                    inputEditText.setHint(getString(R.string.edit_reply_somebody_text, item.nickname));
                    replyType = 2;
                    targetCommentId = item.id;
                    replyUserId = item.userId;
                    replyNickName = item.nickname;
                }
                PrefsHelper.showSoftInput(getApplicationContext(), inputEditText);
            }
        }
    };
    /**
     * Clicking an existing reply addresses the new reply to that reply's author, while
     * targetCommentId is taken from the comment in the row at replyPosition.
     */
    private View.OnClickListener replyItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tItem = v.getTag(R.id.comment_reply_first_tag_index);
            Object tPosition = v.getTag(R.id.comment_reply_second_tag_index);
            if(tItem != null && tPosition != null){
                ApiCommentDetail.ReplyItem item = (ApiCommentDetail.ReplyItem)tItem;
                replyPosition = (int)tPosition;
                inputEditText.setHint(getString(R.string.edit_reply_somebody_text, item.nickname));
                replyType = 2;
                targetCommentId = adapter.comments.get(replyPosition).id;
                replyUserId = item.userId;
                replyNickName = item.nickname;
                PrefsHelper.showSoftInput(getApplicationContext(), inputEditText);
            }
        }
    };
    /**
     * Opens the delete menu only when the clicked view's id equals currentUserId and both option
     * tags are present.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(currentUserId != id)
                return;
            Object tItem = v.getTag(R.id.comment_option_first_tag_index);
            if(tItem == null)
                return;
            final ApiCommentDetail.CommentItem item = (ApiCommentDetail.CommentItem)tItem;
            tItem = v.getTag(R.id.comment_option_second_tag_index);
            if(tItem == null)
                return;
            final int position = (int)tItem;
            final PopupMenu popupMenu = new PopupMenu(CommentDetailActivity.this, v);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.comment_detail_option_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.option_delete) {
                        // Deleting a type 1 entry sends the request, sets result 1018 and closes
                        // the screen without waiting for the response. Deleting any other row
                        // removes it locally and lowers row 0's reply count. A failed delete is
                        // queued through PendingRequestQueue with type 2.
                        if(item.type == 1) {
                            HttpApi.deleteComment(item.type, item.id, eventBus, position);
                            setResult(1018, originalIntent);
                            finish();
                        }
                        else {
                            HttpApi.deleteComment(item.type, item.id, eventBus, position);
                            adapter.removeComment(position);
                            adapter.comments.get(0).replyCount--;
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
    };
    /**
     * Retrying after a first-page failure shows the full-screen loader and fetches page 0 again.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adapter.setState(CommentAdapter.TYPE_LOADING);
            loadComments(topicId, 0);
        }
    };
    /**
     * Retrying after a load-more failure turns the footer back into a spinner and fetches the page
     * the adapter expects next.
     */
    private View.OnClickListener loadMoreRetryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adapter.setState(CommentAdapter.TYPE_LOADING_MORE);
            loadMoreComments(topicId, adapter.page);
        }
    };

    @Override
    public void exitWithTransition() {
        // The soft keyboard is hidden before the exit transition runs.
        PrefsHelper.hideSoftInput(this,inputEditText);
        super.exitWithTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10000 brings back the editor's text along with its line count, which
        // defaults to 1; an empty result clears the input. Any other request goes to the
        // superclass.
        if (10000 == requestCode && Activity.RESULT_OK == resultCode) {
            String content = data.getStringExtra("KEY_EDITOR_CONTENT");
            if (!TextUtils.isEmpty(content)) {
                inputEditText.setText(content);
                int lineCount = data.getIntExtra("INPUT_CONTENT_LINE_COUNT", 1);
                editView.setEditViewLine(lineCount);
            } else {
                inputEditText.setText("");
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
        originalIntent = getIntent();
        if(originalIntent != null) {
            // The topic id is read as an int extra first, then parsed from a string extra under
            // the same key. Any value of -1 or less finishes the activity before any view is set
            // up.
            this.topicId = originalIntent.getIntExtra("intent_extra_first_param",-1);
            if(topicId == -1)
                topicId = NumberUtils.parseInt(originalIntent.getStringExtra("intent_extra_first_param"),-1);
            if(topicId <= -1)
            {
                finish();
                return;
            }
        }
        recyclerView = findViewById(R.id.comment_detail_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new CommentAdapter(this);
        // All listeners are handed to the adapter before setAdapter, because error rows attach
        // their retry listeners when they are created.
        adapter.setMoreClickListener(moreClickListener);
        adapter.setLikeClickListener(likeClickListener);
        adapter.setCommentReplyClickListener(commentReplyClickListener);
        adapter.setReplyItemClickListener(replyItemClickListener);
        adapter.setOptionClickListener(optionClickListener);
        adapter.setRetryClickListener(retryClickListener);
        adapter.setLoadMoreRetryClickListener(loadMoreRetryClickListener);
        adapter.setItemClickListener(hideInputClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        refreshCurrentUser();

        editView = findViewById(R.id.comment_detail_edit_view);
        editView.setSendClickListener(sendClickListener);
        inputEditText = editView.getEditView();
        // By default the reply target is the topic itself (replyType 1, targetCommentId =
        // topicId), so sending without choosing a row posts a comment on the topic.
        inputEditText.setHint(R.string.edit_reply_author_text);
        replyType = 1;
        targetCommentId = topicId;

        // The event bus is registered before the first request so its response cannot arrive
        // unheard.
        registerEventBus();
        loadComments(topicId, 0);
        updateAdapterSize();
        // The keyboard stays hidden when the screen opens, even though the input field exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // 统计
        PageObserver observer = new PageObserver(this,"18");
        getLifecycle().addObserver(observer);
    }

    /**
     * Sizes the full-screen placeholders to the display's width and height in pixels.
     */
    private void updateAdapterSize(){
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        adapter.setSize(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Handles page results from both loadComments and loadMoreComments. A non-null result sets
     * hasMore from listResult.success and appends the items; if the list is still empty
     * afterwards, the input bar is hidden. A null result picks the footer error if row 0 exists,
     * otherwise the full-screen error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCommentDetailEvent(ListResult listResult) {

        isLoadingMore = false;
        if(listResult != null){
            adapter.hasMore = listResult.success;
            ArrayList<ApiCommentDetail.CommentItem> list = listResult.items;

            adapter.addComments(list);
            if(adapter.comments == null || adapter.comments.size()<1){
                editView.setVisibility(View.GONE);
            }

        } else {
            if(adapter.getItem(0) != null)
                adapter.setState(CommentAdapter.TYPE_LOADING_MORE_ERROR);
            else
                adapter.setState(CommentAdapter.TYPE_ERROR);
        }
    }

    /**
     * Dispatches on result.code. Failed upvotes are queued with type 1 and failed deletes with
     * type 2. A posted comment triggers a reset and reload from page 0, which reset has just set.
     * A posted reply is added locally instead of reloading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetResultSuccess(PostResult result) {
        if(ErrorCodes.UPVOTE_REPLY == result.code || ErrorCodes.UPVOTE_COMMENT == result.code) {
            // 评论点赞,提交失败到队列
            if(!result.isSuccess())
                PendingRequestQueue.addPendingRequest(1, result.extras);
        } else if(ErrorCodes.POST_COMMENT == result.code || ErrorCodes.POST_REPLY == result.code) {
            // 发表评论,发表回复
            dismissProgressDialog();
            if(result.isSuccess()) {
                if(ErrorCodes.POST_COMMENT == result.code) {
                    adapter.reset();
                    loadComments(topicId, adapter.page);
                } else {
                    // 发表回复
                    appendLocalReply(result.extras);
                }
            } else
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
        } else if(ErrorCodes.DELETE_COMMENT == result.code || ErrorCodes.DELETE_REPLY == result.code) {
            if(!result.isSuccess())
                PendingRequestQueue.addPendingRequest(2, result.extras);
        }
    }

    /**
     * The response comes back through eventBus as a ListResult or a RequestError; no value is
     * returned here.
     */
    private void loadMoreComments(int topicID, int page) {
        HttpApi.fetchCommentDetailMore(topicID, page, eventBus);
    }

    private void loadComments(int topicID, int page) {
        HttpApi.fetchCommentDetail(topicID, page, eventBus);
    }

    /**
     * 网络请求出错
     * @param error 请求错误
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        if(ErrorCodes.COMMENT_DETAIL == error.code){
            isLoadingMore = false;
            if(adapter.getItem(0) != null)
                adapter.setState(CommentAdapter.TYPE_LOADING_MORE_ERROR);
            else
                adapter.setState(CommentAdapter.TYPE_ERROR);
        }
        else if(ErrorCodes.UPVOTE_COMMENT == error.code || ErrorCodes.UPVOTE_REPLY == error.code) {
            // 评论点赞,提交失败到队列
            PendingRequestQueue.addPendingRequest(1, error.extras);
        } else if(ErrorCodes.POST_COMMENT == error.code || ErrorCodes.POST_REPLY == error.code) {
            // 发表评论,发表回复
            dismissProgressDialog();
            Toast.makeText(this, R.string.detail_reply_fail_text, Toast.LENGTH_LONG).show();
        } else if(ErrorCodes.DELETE_COMMENT == error.code || ErrorCodes.DELETE_REPLY == error.code) {
            PendingRequestQueue.addPendingRequest(2, error.extras);
        }
    }

    /**
     * 刷新当前登录用户Id
     */
    private void refreshCurrentUser() {
        currentUserId = PrefsHelper.getUserId(getApplicationContext());
        adapter.setCurrentUserId(currentUserId);
    }

    /**
     * Shows a just-posted reply without reloading. It builds one ReplyItem from the stored user id
     * and nickname plus replyNickName and sendContent, as those fields stand when the result
     * arrives. A row with 2 replies gets a 3-element array with the new reply at index 2; a row
     * with none gets the single-element array.
     */
    private void appendLocalReply(Bundle data) {
        int position = data.getInt("reply_pos");
        ApiCommentDetail.ReplyItem[] items = new ApiCommentDetail.ReplyItem[1];
        items[0] = new ApiCommentDetail.ReplyItem();
        items[0].userId = PrefsHelper.getUserId(getApplicationContext());
        items[0].nickname = PrefsHelper.getNickname(getApplicationContext());
        items[0].beReplyNickname = replyNickName;
        items[0].content = sendContent;
        ApiCommentDetail.ReplyItem[] newItems;
        ApiCommentDetail.ReplyItem[] hasItems = adapter.comments.get(position).replyData;
        if(hasItems != null) {
            newItems = Arrays.copyOf(hasItems, hasItems.length + 1);
            System.arraycopy(items, 0, newItems, hasItems.length, 1);
            adapter.comments.get(position).replyData = newItems;
        } else
            adapter.comments.get(position).replyData = items;

        // The row is expanded so the new reply is visible, and only that row is rebound.
        adapter.setReplyStretch(position, true);
        adapter.notifyItemChanged(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消EventBus订阅者
        unregisterEventBus();
    }

    @Override
    protected void onLoginSucceeded(int userId) {
        super.onLoginSucceeded(userId);
        refreshCurrentUser();
        adapter.notifyDataSetChanged();
    }
}
