/*
 * Shows one episode's comments in a paged RecyclerView for a given sort order, loading the first
 * page only once the fragment is both visible and has its view built. Pages arrive through
 * dataCallback, which drops any response whose episode id or page no longer matches the fragment's
 * state, appends accepted comments to a list shared with the inner adapter, and sets the adapter's
 * numeric state. Scrolling to the bottom asks for the next page while the adapter's footer shows
 * that more remain. Upvotes and deletes change the list at once, and their results come back over
 * EventBus: a success broadcasts a ShortcutLink so that fragments with a different order reload,
 * and a failure is passed to PendingRequestQueue.
 */
package com.sysato.comic.apps.fragments.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.activity.EpisodeCommentDetailActivity;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.EpisodeCommentActivity;
import com.sysato.comic.apps.fragments.BaseFragment;
import com.sysato.comic.apps.shortcut.ShortcutLink;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.CommentViewHolder;
import com.sysato.comic.layouts.viewholders.LoadingEmptyViewHolder;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiEpisodeCommentResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.web.RequestError;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.adapter.StateListAdapter;
import app.config.ErrorCodes;
import app.image.ImageLoader;
import app.selection.AppUtils;
import app.selection.PendingRequestQueue;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EpisodeCommentFragment extends BaseFragment {

    private static final String TAG = ComicLog.tagFor(EpisodeCommentFragment.class);

    private RecyclerView recyclerView;

    /**
     * Next page number to request. fetchData resets it to 0, and setComments adds one for each
     * accepted non-empty page, so dataCallback can use it to reject late responses.
     */
    private int commentPage;

    private int episodeId;
    private String order;

    private boolean isViewInitiated;
    private boolean isVisibleToUser;
    /**
     * Set the first time tryFetchData fires, so the automatic first load runs once per fragment
     * instance; later reloads go through fetchData directly.
     */
    private boolean isDataInited = false;

    private Context context;

    /**
     * Accumulated comments across pages. After the first setComments the adapter holds this same
     * list object, so clearComments in fetchData also empties this one, and later pages are
     * appended to it rather than replacing it.
     */
    private List<ApiEpisodeCommentResult.ApiEpisodeComment> comments;

    private CommentAdapter adapter;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Next-page loading needs the bottom reached, a visible footer (set by setComments
            // only while fewer comments are loaded than the server total), and the adapter not in
            // state 4, which dataCallback sets when a request fails with no comments shown.
            if(isScrolledToBottom(recyclerView)) {
                if(adapter.getFooterVisible() && !adapter.isErrorState()) {
                    loadMoreComments();
                }
            }
        }
    };

    private ResultListener dataCallback = new ResultListener() {
        @Override
        public void onResult(ResponseData data) {

            int id = -1;
            int page = 0;

            if(data.extras != null) {
                // The request extras carry the episode id and page; missing extras leave -1 and 0,
                // which cannot match a real episode id, so such a response is ignored.
                id = data.extras.getInt("detail_id", -1);
                page = data.extras.getInt("request_page", 0);
            }

            ComicLog.logSilent(TAG, "onDataLoadFinished: mOrder " + order + " | id = " + id + " | mEpisodeId = " + episodeId + " | page = " + page + " | mCommentPage = " + commentPage);

            // Drops stale responses. For example, if a reload has reset commentPage to 0 while a
            // page-2 response is still in flight, that response arrives with page 2 and is
            // discarded.
            if(episodeId == id && commentPage == page) {
                if (data.data instanceof ApiEpisodeCommentResult) {
                    ApiEpisodeCommentResult apiData = (ApiEpisodeCommentResult) data.data;
                    if ("success".equals(apiData.status)) {
                        // The first accepted page takes the response list itself; later pages are
                        // added to it, so the adapter always receives the full list so far, and
                        // its size is compared with apiData.total.
                        if (comments == null) {
                            comments = apiData.data;
                        } else {
                            comments.addAll(apiData.data);
                        }

                        adapter.setComments(comments, apiData.total);
                        return;
                    }
                }

                // Reached on a wrong result type or a non-success status: state 3 if some comments
                // are already shown, state 4 if none are.
                if (adapter.getContentCount() > 0) {
                    adapter.setState(3);
                } else {
                    adapter.setState(4);
                }
            }
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            final ApiEpisodeCommentResult.ApiEpisodeComment comment = (ApiEpisodeCommentResult.ApiEpisodeComment) view.getTag();
            // The position was stored on the menu view in onBindViewHolder when the row was bound.
            final int position = (int) view.getTag(R.id.episode_comment_position_tag);

            final PopupMenu popupMenu = new PopupMenu(context, view);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.comment_detail_option_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    if(item.getItemId() == R.id.option_delete) {

                        // The row is removed locally before the delete request is sent; the
                        // outcome returns later through onGetResult or onRequestError as a
                        // DELETE_COMMENT event.
                        adapter.removeComment(position);
                        HttpApi.deleteComment(1, comment.id, eventBus, position);
                        popupMenu.dismiss();
                    }

                    // Returning false leaves the menu item click unconsumed; the delete branch has
                    // already dismissed the popup itself.
                    return false;
                }
            });
            popupMenu.show();
        }
    };

    private View.OnClickListener upvoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Without an access token no upvote is sent; instead the host is asked to show its
            // quick-login dialog.
            if(!UserSession.hasAccessToken()) {
                if(context instanceof Activity) {
                    ((ComicBaseActivity)context).showFastLoginDialog();
                }
                return;
            }

            // The tag is the adapter position set on the like-count view during binding.
            int position = (int) v.getTag();
            upvoteComment(position);
        }
    };
    
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Retry for the whole list: puts the adapter back into state 2 and requests the recent
            // comments again, without resetting commentPage or clearing the list as fetchData
            // does.
            adapter.setState(2);
            HttpApi.fetchEpisodeCommentsRecent(order, episodeId, dataCallback);
        }
    };

    private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Retry for a failed next-page request: sets state 1 and asks again for the page held
            // in commentPage, which was not advanced by the failed attempt.
            adapter.setState(1);
            HttpApi.fetchEpisodeCommentPage(order, episodeId, commentPage, dataCallback);
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final ApiEpisodeCommentResult.ApiEpisodeComment comment = (ApiEpisodeCommentResult.ApiEpisodeComment) v.getTag();

            final Intent intent = new Intent();
            intent.setClass(context, EpisodeCommentDetailActivity.class);
            // The detail screen is opened from the host activity with request code 1000, so the
            // result is delivered to that activity rather than to this fragment.
            intent.putExtra("intent_extra_first_param", comment.id);
            ((EpisodeCommentActivity)context).startActivityForResult(intent, 1000);
        }
    };

    /**
     * Arguments are read back in onCreate, where a missing order key falls back to "hot".
     */
    public static EpisodeCommentFragment newInstance(String order, int episodeId) {

        EpisodeCommentFragment f = new EpisodeCommentFragment();

        Bundle bundle = new Bundle();

        bundle.putString("order", order);
        bundle.putInt("episode_id", episodeId);

        f.setArguments(bundle);

        return f;
    }

    private boolean isScrolledToBottom(RecyclerView recyclerView) {
        if(recyclerView != null) {

            // True once the visible window reaches the end of the content. For example, offset 900
            // plus extent 600 against a range of 1500 counts as the bottom.
            int offsetY = recyclerView.computeVerticalScrollOffset();
            int extY = recyclerView.computeVerticalScrollExtent();
            int rangeY = recyclerView.computeVerticalScrollRange();

            return offsetY + extY >= rangeY;
        }
        return false;
    }

    private void fetchData() {

        ComicLog.logSilent(TAG, "getData: mOrder = " + order);

        // A full reload: state 2, page counter back to 0, and the shown list emptied before the
        // request is sent, so dataCallback accepts only the response for page 0 of this episode.
        adapter.setState(2);

        commentPage = 0;

        adapter.clearComments();

        HttpApi.fetchEpisodeCommentsRecent(order, episodeId, dataCallback);
    }

    private void loadMoreComments() {

        ComicLog.logSilent(TAG, "getMoreComment: mOrder = " + order + " | mCommentPage = " + commentPage);

        // Skips the request while the adapter is in state 2, the state set for the initial load
        // and for a reload.
        if(!adapter.isLoadingState()) {
            HttpApi.fetchEpisodeCommentPage(order, episodeId, commentPage, dataCallback);
            adapter.setState(1);
        }
    }

    private void tryFetchData() {

        ComicLog.logSilent(TAG, "prepareFetchData: isVisibleToUser = " + isVisibleToUser + " | isViewInitiated = " + isViewInitiated + " | isDataInited = " + isDataInited + " | mOrder = " + order);

        // The fragment's view and its visibility can become ready in either order, so both
        // onActivityCreated and setUserVisibleHint call this method, and whichever comes second
        // starts the load.
        if(!TextUtils.isEmpty(order) && isVisibleToUser && isViewInitiated && !isDataInited) {
            isDataInited = true;
            fetchData();
        }
    }

    private void upvoteComment(int position) {

        ApiEpisodeCommentResult.ApiEpisodeComment comment = adapter.getComment(position);

        if(comment != null) {

            // Optimistic upvote: the comment is marked liked and its count is raised before the
            // server answers, so the row redraws at once. A second tap on a liked comment only
            // shows a toast.
            if(!comment.isLiked()) {
                comment.markLiked();
                comment.likeCount += 1;
                adapter.notifyItemChanged(position);
                // Passes the position with the request; the result comes back as an UPVOTE_COMMENT
                // event in onGetResult or onRequestError.
                HttpApi.postCommentUpvote(1, comment.id, eventBus, position);
            } else {
                Toast.makeText(context, R.string.has_upvoted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The RecyclerView was found in onCreateView, which runs before this method, so it is
        // ready to be set up here.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CommentAdapter(getContext());
        // The retry listener reloads everything; the error listener only asks for the next page
        // again.
        adapter.setRetryClickListener(reloadClickListener);
        adapter.setErrorClickListener(loadMoreClickListener);
        recyclerView.setAdapter(adapter);

        // Marks the view as ready, then tries the first load in case the visible hint has already
        // arrived.
        isViewInitiated = true;
        tryFetchData();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Two registrations are made, one through BaseFragment's registerEventBus and one with the
        // default EventBus; the @Subscribe methods below need the default registration, and
        // onDetach undoes both.
        registerEventBus();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            episodeId = getArguments().getInt("episode_id");
            // Falls back to "hot" when the argument is absent, which keeps order non-null for the
            // equals call in onNotifyCommentEvent.
            order = getArguments().getString("order", "hot");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_episode_comment_list_layout, container, false);

        // The host activity is kept as the context for popups, toasts, formatting and the activity
        // casts in the click listeners.
        context = getActivity();
        recyclerView = v.findViewById(R.id.recycler);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterEventBus();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Successful deletes and upvotes post a ShortcutLink carrying this fragment's order. Failures
     * are queued under code 2 for delete and 1 for upvote.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetResult(PostResult result) {

        // Results with any other code are ignored here.
        if (ErrorCodes.DELETE_COMMENT == result.code) {
            if (result.isSuccess()) {
                ShortcutLink shortcutLink = new ShortcutLink();
                // The link carries this fragment's own order, so this fragment ignores its own
                // broadcast in onNotifyCommentEvent while fragments using another order reload.
                shortcutLink.link = order;
                EventBus.getDefault().post(shortcutLink);
            } else {
                PendingRequestQueue.addPendingRequest(2, result.extras);
            }
        } else if (ErrorCodes.UPVOTE_COMMENT == result.code) {
            if (result.isSuccess()) {
                ShortcutLink shortcutLink = new ShortcutLink();
                shortcutLink.link = order;
                EventBus.getDefault().post(shortcutLink);
            } else {
                PendingRequestQueue.addPendingRequest(1, result.extras);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyCommentEvent(ShortcutLink notifyComment) {
        ComicLog.logSilent(TAG, "onNotifyCommentEvent: ");
        // Only fragments whose order differs from the sender's reload, since the sender has
        // already changed its own list.
        if(!order.equals(notifyComment.link)) {
            fetchData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError requestError) {
        // Request-level errors for deletes and upvotes go to the same queue codes as failed
        // results in onGetResult.
        if (ErrorCodes.DELETE_COMMENT == requestError.code) {
            PendingRequestQueue.addPendingRequest(2, requestError.extras);
        } else if (ErrorCodes.UPVOTE_COMMENT == requestError.code) {
            PendingRequestQueue.addPendingRequest(1, requestError.extras);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        ComicLog.logSilent(TAG, "setUserVisibleHint: isVisibleToUser = " + isVisibleToUser + " | mOrder = " + order);

        // Stores the hint before tryFetchData so that the visibility check there sees the new
        // value.
        this.isVisibleToUser = isVisibleToUser;

        tryFetchData();
    }

    private class CommentAdapter extends StateListAdapter {

        /**
         * Starts as null. After the first non-empty setComments it refers to the fragment's
         * accumulated list rather than a copy.
         */
        private ArrayList<ApiEpisodeCommentResult.ApiEpisodeComment> comments;

        private CommentAdapter(Context context) {
            super(context);
            // The footer stays hidden until a loaded page shows that the server total is larger
            // than the loaded count.
            setFooterVisible(false);
        }

        private void clearComments() {
            if (comments != null) {
                comments.clear();
            }

            notifyDataSetChanged();
        }

        private boolean isCommentsEmpty() {
            return comments == null || comments.isEmpty();
        }

        private boolean isErrorState() {
            return getState() == 4;
        }

        private boolean isLoadingState() {
            return getState() == 2;
        }

        private void removeComment(int position) {

            // Out-of-range positions, or an empty list, are ignored, so a stale position from a
            // popup cannot throw.
            if(!isCommentsEmpty() && position >= 0 && position < comments.size()) {
                comments.remove(position);
                adapter.notifyDataSetChanged();
            }
        }

        private void setComments(List<ApiEpisodeCommentResult.ApiEpisodeComment> comments, int count) {

            if (this.comments == null) {
                this.comments = new ArrayList<>();
            }

            // An empty or null page puts the adapter into state 5, which binds the "no comments"
            // text, and leaves commentPage unchanged.
            if(comments != null && comments.size() > 0) {
                this.comments = (ArrayList<ApiEpisodeCommentResult.ApiEpisodeComment>) comments;
                commentPage += 1;
                // The loaded count is compared with the server total. For example, 20 loaded of 45
                // keeps the footer, so scrolling fetches more; once 45 are loaded it hides and
                // paging stops.
                setFooterVisible(this.comments.size() < count);
                setState(0);
            } else {
                setState(5);
            }
        }

        @Override
        protected int getContentCount() {

            return comments == null ? 0 : comments.size();
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder viewHolder, int position) {
            // View type 0 is a comment row and 5 is the empty placeholder; other types are bound
            // by nothing here.
            switch (getItemViewType(position)) {
                case 0:
                    CommentViewHolder holder = (CommentViewHolder) viewHolder;
                    ApiEpisodeCommentResult.ApiEpisodeComment comment = comments.get(position);

                    if(TextUtils.isEmpty(comment.imageUrl)) {
                        holder.cover.setImageResource(R.drawable.person_head_image_none);
                    } else {
                        holder.cover.setImageURI(comment.imageUrl);
                    }

                    holder.name.setText(comment.nickname);
                    holder.content.setText(comment.content);

                    // Type 1 shows in the unlock colour; type 0 and any other value use the normal
                    // black text.
                    if(comment.type == 0) {
                        holder.content.setTextColor(getResources().getColor(R.color.black_text_color));
                    } else if(comment.type == 1) {
                        holder.content.setTextColor(getResources().getColor(R.color.detail_unlock_text_color));
                    } else {
                        holder.content.setTextColor(getResources().getColor(R.color.black_text_color));
                    }

                    holder.level.setText(getString(R.string.person_lv_text, comment.level));

                    if(comment.isSpecialType()) {

                        holder.name.setTextColor(getResources().getColor(R.color.text_light_green_color));
                        holder.authorIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.authorIcon.setVisibility(View.GONE);
                        holder.name.setTextColor(getResources().getColor(R.color.text_cyan_color));
                    }

                    if (comment.isVipUser()) {
                        holder.vipIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.vipIcon.setVisibility(View.GONE);
                    }

                    if (comment.isAvVipUser()) {
                        holder.avVipIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.avVipIcon.setVisibility(View.GONE);
                    }

                    // 显示评论的菜单按钮
                    if(comment.userId == PrefsHelper.getUserId(context)) {
                        // The comment and its position are stored on the menu view for
                        // moreClickListener, which only own comments can reach.
                        holder.menu.setVisibility(View.VISIBLE);
                        holder.menu.setTag(comment);
                        holder.menu.setTag(R.id.episode_comment_position_tag, position);
                        holder.menu.setOnClickListener(moreClickListener);
                    } else {
                        holder.menu.setVisibility(View.GONE);
                    }

                    if(!TextUtils.isEmpty(comment.labelImage)) {
                        holder.label.setVisibility(View.VISIBLE);
                        ImageLoader.display(comment.labelImage, holder.label, R.drawable.quality_comment);
                    } else {
                        holder.label.setVisibility(View.GONE);
                    }

                    holder.likeCount.setText(AppUtils.formatPopularity(context, comment.likeCount));

                    // Highlighted only when the comment is liked and its count is above zero.
                    if(comment.isLiked() && comment.likeCount > 0) {
                        holder.likeCount.setSelected(true);
                        holder.likeCount.setTextColor(getResources().getColor(R.color.green_text_color));
                    } else {
                        holder.likeCount.setSelected(false);
                        holder.likeCount.setTextColor(getResources().getColor(R.color.category_item_gray_text_color));
                    }

                    holder.createTime.setText(AppUtils.formatTimeAgo(context, comment.createdAt));
                    holder.commentCount.setText(AppUtils.formatPopularity(context, comment.commentCount));
                    // Tags link rows to the click listeners: the row carries the comment for the
                    // detail screen, and the like count carries the position for upvoting.
                    holder.itemView.setTag(comment);
                    holder.likeCount.setTag(position);
                    holder.likeCount.setOnClickListener(upvoteClickListener);
                    holder.itemView.setOnClickListener(itemClickListener);
                    break;

                case 5:
                    LoadingEmptyViewHolder loadingEmptyViewHolder = (LoadingEmptyViewHolder) viewHolder;
                    loadingEmptyViewHolder.emptyText.setText(R.string.detail_comment_null_text);
                    break;
            }
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Only comment rows are created here; every other view type comes from
            // StateListAdapter.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_episode_comment_list_item, parent, false);
                return new CommentViewHolder(view);
            }

            return super.onCreateViewHolder(parent, viewType);
        }

        public ApiEpisodeCommentResult.ApiEpisodeComment getComment(int position) {

            // Returns null for an empty list or a position out of range, which upvoteComment
            // checks before changing anything.
            if(!isCommentsEmpty() && position >= 0 && position < comments.size()) {
                return comments.get(position);
            }

            return null;
        }
    }
}
