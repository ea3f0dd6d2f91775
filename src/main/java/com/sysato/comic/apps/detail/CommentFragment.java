/*
 * Shows a comic's comments in a RecyclerView built in code, loads them page by page through
 * HttpApi, and handles upvote, delete and open-detail actions on each row. Lifecycle order
 * matters: onCreate reads the comic from the arguments, onCreateView builds the list and adapter,
 * and onActivityCreated creates a private EventBus and starts the first refresh. Page replies
 * arrive through commentCallback or onCommentEvent. Both drop results whose comic id or page
 * doesn't match the current ones and hand the rest to the adapter, which advances the page
 * counter. Upvote and delete change the list at once, and failed server results for them are
 * queued in PendingRequestQueue.
 */
package com.sysato.comic.apps.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.activity.CommentDetailActivity;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.player.PlayerActivity;
import com.sysato.comic.layouts.LoadingImageView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.CommentViewHolder;
import com.sysato.comic.layouts.viewholders.ContainerViewHolder;
import com.sysato.comic.layouts.viewholders.LoadingEmptyViewHolder;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiCommentsList;
import com.sysato.comic.models.ComicDetailResult;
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
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommentFragment extends Fragment {

    private Context context;
    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    /**
     * Next page to request. refresh resets it to 0 and it grows only when appendComments adds a
     * non-empty page, so it also filters out stale replies.
     */
    private int page;

    /**
     * Read once in onCreate from the "detail_info" argument; its comicId both addresses every
     * fetch and filters every reply.
     */
    private ComicDetailResult.ComicDetail comicDetail;
    private EventBus eventBus;
    /**
     * Optional; notified only after a delete from the option menu.
     */
    private DetailActivity.CommentDeleteListener deleteListener;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Loads the next page once the list is scrolled to the end while the footer is shown
            // and the state is not 4.
            if (isAtBottom(recyclerView) && adapter.getFooterVisible() && adapter.canLoadMore()) {
                loadNextPage();
            }
        }
    };

    private ResultListener commentCallback = new ResultListener() {
        @Override
        public void onResult(ResponseData response) {
            // Without extras these defaults (-1 and page 0) are compared instead.
            int detailId = -1;
            int requestPage = 0;
            Bundle extras = response.extras;
            if (extras != null) {
                detailId = extras.getInt("detail_id", -1);
                requestPage = response.extras.getInt("request_page", 0);
            }

            // Ignore responses for another comic or another page
            if (comicDetail.comicId != detailId || page != requestPage) {
                return;
            }

            Object object = response.data;
            if (object instanceof ApiCommentsList) {
                ApiCommentsList commentsList = (ApiCommentsList) object;
                if ("success".equals(commentsList.status)) {
                    adapter.appendComments(commentsList);
                    return;
                }
            }

            // Anything other than a successful ApiCommentsList ends here. Rows already shown keep
            // state 3; an empty list gets state 4, which also makes canLoadMore false.
            if (adapter.getContentCount() > 0) {
                adapter.setState(3);
            } else {
                adapter.setState(4);
            }
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both tags are set in onBindViewHolder, and only for rows owned by the current user:
            // the plain tag holds the item and the keyed tag holds its position.
            final ApiCommentsList.CommentItem commentItem = (ApiCommentsList.CommentItem) v.getTag();
            final int position = (int) v.getTag(R.id.episode_comment_position_tag);
            final PopupMenu menu = new PopupMenu(context, v);
            menu.getMenuInflater().inflate(R.menu.comment_detail_option_menu, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.option_delete) {
                        deleteComment(position);
                        HttpApi.deleteComment(1, commentItem.id, eventBus, position);
                        menu.dismiss();
                        if (deleteListener != null) {
                            deleteListener.onCommentDeleted();
                        }
                    }
                    // Returning false leaves the click unconsumed; the menu is dismissed
                    // explicitly above.
                    return false;
                }
            });
            menu.show();
        }
    };

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored in state 2. Otherwise it reloads through the refresh endpoint without
            // resetting page, so the reply passes the filter only if its request_page equals the
            // current page.
            if (adapter.isLoading()) {
                return;
            }
            adapter.setState(2);
            HttpApi.fetchCommentsRefresh(comicDetail.comicId, commentCallback);
        }
    };

    private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter.isLoading()) {
                return;
            }
            // State 1 is set before loadNextPage, which only skips on state 2, so this does not
            // block the request.
            adapter.setState(1);
            loadNextPage();
        }
    };

    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logged-out users get the host's quick-login dialog, and only when the host is a
            // ComicBaseActivity; the like is dropped either way.
            if (!UserSession.hasAccessToken()) {
                if (context instanceof ComicBaseActivity) {
                    ((ComicBaseActivity)context).showFastLoginDialog();
                }
                return;
            }

            // Position tag set on the like counter in onBindViewHolder.
            final int position = (int)v.getTag();
            likeComment(position);
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (int)v.getTag();
            ApiCommentsList.CommentItem commentItem = adapter.getComment(position);

            if (commentItem != null) {
                // Started through the host activity with request code 1000, so the result goes to
                // that activity's onActivityResult and not to this fragment; any other host opens
                // nothing.
                Intent intent = new Intent();
                intent.setClass(context, CommentDetailActivity.class);
                intent.putExtra("intent_extra_first_param", commentItem.id);
                intent.putExtra("comment_pos", position);
                if (context instanceof DetailActivity) {
                    ((DetailActivity) context).startActivityForResult(intent, 1000);
                } else if (context instanceof PlayerActivity) {
                    ((PlayerActivity) context).startActivityForResult(intent, 1000);
                }
            }
        }
    };

    /**
     * Called from onCreateView, so the context from onAttach is already set. A new adapter is
     * built each time a view is created.
     */
    private void initRecyclerView() {
        recyclerView = new RecyclerView(context);
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CommentAdapter(getContext());
        adapter.setRetryClickListener(retryClickListener);
        // The error click loads the next page, while retry reloads through the refresh endpoint.
        adapter.setErrorClickListener(loadMoreClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        adapter.notifyDataSetChanged();
    }

    /**
     * True when the visible extent plus the scrolled offset reaches the full content range, e.g.
     * 800 + 1200 >= 2000. A list shorter than the screen counts as at the bottom.
     */
    private boolean isAtBottom(RecyclerView recyclerView) {
        return recyclerView != null && (recyclerView.computeVerticalScrollExtent()
                + recyclerView.computeVerticalScrollOffset()) >= recyclerView.computeVerticalScrollRange();
    }

    /**
     * Puts the adapter in state 2, which isLoading reports, and sets page back to 0 so only a
     * reply for page 0 is accepted.
     */
    private void refresh() {
        adapter.setState(2);
        page = 0;
        HttpApi.fetchCommentsRefresh(comicDetail.comicId, commentCallback);
    }

    /**
     * Asks for the current page. page advances only after a non-empty reply is appended, so a
     * second call before then requests the same page again.
     */
    private void loadNextPage() {
        if (adapter.isLoading()) {
            return;
        }

        HttpApi.fetchCommentsList(comicDetail.comicId, page, commentCallback);
        adapter.setState(1);
    }

    /**
     * Removes the row locally first and does nothing for an out-of-range position. Only a
     * DetailActivity host is notified of the change.
     */
    public void deleteComment(int position) {
        ApiCommentsList.CommentItem item = adapter.removeComment(position);
        if (item != null) {
            // The server delete is sent only after the local removal returned an item, and the
            // position is passed along with it.
            HttpApi.deleteComment(1, item.id, eventBus, position);
            if (context instanceof DetailActivity) {
                ((DetailActivity) context).notifyCommentChanged();
            }
        }
    }

    public void setDeleteListener(DetailActivity.CommentDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * When shown: unless the first load is still in state 2 with no rows, it drops all rows and
     * reloads from page 0. When hidden: it reloads only in state 4, where canLoadMore is false.
     * Before onCreateView has built the adapter, it does nothing.
     */
    public void setVisibleToUser(boolean visibleToUser) {
        if (adapter == null) {
            return;
        }

        if (visibleToUser) {
            if (adapter.isLoading() && adapter.isCommentsEmpty()) {
                return;
            }
            adapter.clearComments();
            refresh();
        } else {
            if (adapter.canLoadMore()) {
                return;
            }
            refresh();
        }
    }

    /**
     * Optimistic: marks the item liked and adds one to its count before the server answers,
     * redrawing only that row. A failed answer is not rolled back here; onGetResult or
     * onRequestError queues it. An item that is already liked only shows a toast.
     */
    public void likeComment(int position) {
        ApiCommentsList.CommentItem commentItem = adapter.getComment(position);
        if (commentItem != null) {
            if (!commentItem.isLiked()) {
                commentItem.markLiked();
                commentItem.likeCount = commentItem.likeCount + 1;
                adapter.notifyItemChanged(position);
                HttpApi.postCommentUpvote(1, commentItem.id, eventBus, position);
            } else {
                Toast.makeText(context, R.string.has_upvoted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // comicDetail from onCreate and the adapter from onCreateView must both exist before this
        // refresh runs.
        super.onActivityCreated(savedInstanceState);
        eventBus = new EventBus();
        eventBus.register(this);
        refresh();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentEvent(ApiCommentsList result) {
        int detailId = -1;
        int requestPage = 0;
        Bundle extras = result.extras;
        if (extras != null) {
            detailId = extras.getInt("detail_id", -1);
            requestPage = result.extras.getInt("request_page", 0);
        }

        // Ignore results for another comic or another page
        if (comicDetail.comicId != detailId || page != requestPage) {
            return;
        }

        if ("success".equals(result.status)) {
            adapter.appendComments(result);
        } else {
            if (adapter.getContentCount() > 0) {
                adapter.setState(3);
            } else {
                adapter.setState(4);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if no arguments were set. A missing "detail_info" leaves comicDetail null, and
        // the reply filters then fail when they read its comicId.
        comicDetail = (ComicDetailResult.ComicDetail) getArguments().getSerializable("detail_info");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initRecyclerView();
        return recyclerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the fragment is destroyed before onActivityCreated has run.
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetResult(PostResult result) {
        if (ErrorCodes.UPVOTE_COMMENT == result.code) {
            if (result.message == null || !result.isSuccess()) {
                PendingRequestQueue.addPendingRequest(1, result.extras);
            }
        } else if (ErrorCodes.DELETE_COMMENT == result.code) {
            if (result.message == null || !result.isSuccess()) {
                PendingRequestQueue.addPendingRequest(2, result.extras);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        if (ErrorCodes.UPVOTE_COMMENT == error.code) {
            PendingRequestQueue.addPendingRequest(1, error.extras);
        } else if (ErrorCodes.DELETE_COMMENT == error.code) {
            PendingRequestQueue.addPendingRequest(2, error.extras);
        }
    }

    /**
     * Adds comment rows to StateListAdapter, which owns the state value and the footer. Here state
     * 2 means isLoading and state 4 means no further loading.
     */
    private class CommentAdapter extends StateListAdapter {

        /**
         * Created lazily by appendComments, so it stays null until the first reply; each accessor
         * checks for that.
         */
        private ArrayList<ApiCommentsList.CommentItem> comments;

        CommentAdapter(Context context) {
            super(context);
            setFooterVisible(true);
        }

        private void clearComments() {
            if (comments != null) {
                comments.clear();
            }
        }

        /**
         * Returns null for any out-of-range position instead of throwing, so a stale tag from a
         * rebound row is ignored.
         */
        private ApiCommentsList.CommentItem getComment(int pos) {
            if (isCommentsEmpty() || pos < 0 || pos >= comments.size()) {
                return null;
            }
            return comments.get(pos);
        }

        private boolean isCommentsEmpty() {
            return comments == null || comments.isEmpty();
        }

        private boolean canLoadMore() {
            return getState() != 4;
        }

        private boolean isLoading() {
            return getState() == 2;
        }

        private ApiCommentsList.CommentItem removeComment(int pos) {
            if (isCommentsEmpty() || pos < 0 || pos >= comments.size()) {
                return null;
            }

            ApiCommentsList.CommentItem item = comments.remove(pos);
            adapter.notifyDataSetChanged();
            return item;
        }

        /**
         * An empty or missing page sets state 5 and leaves page unchanged. A non-empty page is
         * appended, advances the fragment's page and sets state 0.
         */
        private void appendComments(ApiCommentsList result) {
            if (comments == null) {
                comments = new ArrayList<>();
            }

            if (result.comments == null || result.comments.length <= 0) {
                setState(5);
                return;
            }

            Collections.addAll(comments, result.comments);
            // Example: with 20 rows loaded and a total of 45 the footer stays; at 45 of 45 it is
            // hidden, which also stops onScrolled from loading more.
            CommentFragment.this.page++;
            // Keep the footer while the server reports more comments
            setFooterVisible(comments.size() < result.total);
            setState(0);
        }

        @Override
        protected int getContentCount() {
            return  comments == null ? 0 : comments.size();
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            // View type 0 binds the comment at the same index in comments, type 5 fills in the
            // empty text, and any other type is bound by StateListAdapter.
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    CommentViewHolder viewHolder = (CommentViewHolder) holder;
                    final ApiCommentsList.CommentItem item = comments.get(position);
                    if (TextUtils.isEmpty(item.imageUrl)) {
                        viewHolder.cover.setImageResource(R.drawable.person_head_image_none);
                    } else {
                        viewHolder.cover.setImageURI(item.imageUrl);
                    }
                    viewHolder.name.setText(item.nickname);
                    viewHolder.content.setText(item.content);
                    // Content colour: type 1 gets its own colour, while type 0 and any other value
                    // get the default black.
                    switch (item.type) {
                        case 0:
                            viewHolder.content.setTextColor(getResources().getColor(R.color.black_text_color));
                            break;
                        case 1:
                            viewHolder.content.setTextColor(getResources().getColor(R.color.detail_unlock_text_color));
                            break;
                        default:
                            viewHolder.content.setTextColor(getResources().getColor(R.color.black_text_color));
                            break;
                    }
                    viewHolder.level.setText(getString(R.string.person_lv_text, item.level));

                    // isSpecialType shows the author icon with a green name; everyone else gets a
                    // cyan name and no icon.
                    if (item.isSpecialType()) {
                        viewHolder.name.setTextColor(getResources().getColor(R.color.text_light_green_color));
                        viewHolder.authorIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.authorIcon.setVisibility(View.GONE);
                        viewHolder.name.setTextColor(getResources().getColor(R.color.text_cyan_color));
                    }

                    if (item.isVipUser()) {
                        viewHolder.vipIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.vipIcon.setVisibility(View.GONE);
                    }

                    if (item.isAvVipUser()) {
                        viewHolder.avVipIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.avVipIcon.setVisibility(View.GONE);
                    }

                    // Only the comment's own author gets the option menu
                    if (item.userId == PrefsHelper.getUserId(context)) {
                        viewHolder.menu.setVisibility(View.VISIBLE);
                        // Tags that moreClickListener reads back; they are set only on menus that
                        // are visible.
                        viewHolder.menu.setTag(item);
                        viewHolder.menu.setTag(R.id.episode_comment_position_tag, position);
                        viewHolder.menu.setOnClickListener(moreClickListener);
                    } else {
                        viewHolder.menu.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(item.labelImage)) {
                        viewHolder.label.setVisibility(View.VISIBLE);
                        ImageLoader.display(item.labelImage, viewHolder.label, R.drawable.quality_comment);
                    } else {
                        viewHolder.label.setVisibility(View.GONE);
                    }

                    viewHolder.likeCount.setText(AppUtils.formatPopularity(context, item.likeCount));
                    // The selected look needs both the liked flag and a positive count.
                    if (item.isLiked() && item.likeCount > 0) {
                        viewHolder.likeCount.setSelected(true);
                        viewHolder.likeCount.setTextColor(getResources().getColor(R.color.green_text_color));
                    } else {
                        viewHolder.likeCount.setSelected(false);
                        viewHolder.likeCount.setTextColor(getResources().getColor(R.color.category_item_gray_text_color));
                    }
                    viewHolder.createTime.setText(AppUtils.formatTimeAgo(context, item.createdAt));
                    viewHolder.commentCount.setText(AppUtils.formatPopularity(context, item.commentCount));

                    // Position tags are refreshed on every bind, so the click listeners always
                    // read the row's current index.
                    viewHolder.itemView.setTag(position);
                    viewHolder.likeCount.setTag(position);
                    viewHolder.likeCount.setOnClickListener(likeClickListener);
                    viewHolder.itemView.setOnClickListener(itemClickListener);
                    break;

                case 5:
                    LoadingEmptyViewHolder emptyHolder = (LoadingEmptyViewHolder) holder;
                    emptyHolder.emptyText.setText(R.string.detail_comment_null_text);
                    break;

                default:
                    super.onBindViewHolder(holder, position);
            }
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 2 rows use a LoadingImageView wrapped in a ContainerViewHolder and type 0 rows
            // use the comment layout; all other types come from StateListAdapter.
            if (viewType == 2) {
                LoadingImageView loadingView = new LoadingImageView(context);
                return new ContainerViewHolder(loadingView);
            }
            if (viewType == 0) {
                View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_episode_comment_list_item, parent, false);
                return new CommentViewHolder(convertView);
            }
            return super.onCreateViewHolder(parent, viewType);
        }
    }
}
