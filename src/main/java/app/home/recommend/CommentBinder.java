package app.home.recommend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comic.comment.adapter.CommentEmptyAdapter;
import app.comic.comment.adapter.CommentEmptyItem;
import app.comic.comment.adapter.CommentListAdapter;

import com.blankj.utilcode.util.StringUtils;
import com.book.fiction.R;
import com.sysato.comic.models.ApiEpisodeCommentResult;

import com.drakeet.multitype.ItemViewBinder;
import com.drakeet.multitype.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a block of episode comments as a nested RecyclerView list with a "more" link underneath.
 * Each holder builds its own MultiTypeAdapter and registers two binders on it: one for the empty
 * placeholder and one for comments. Every bind then swaps in either the item's comments or a
 * single CommentEmptyItem, and decides whether the more link is shown.
 */
public class CommentBinder extends ItemViewBinder<CommentsItem, CommentBinder.CommentViewHolder> {

    /**
     * Copied into each holder's CommentListAdapter in the holder constructor, so it only reaches
     * holders created after setReplyClickListener is called.
     */
    private View.OnClickListener replyClickListener;
    private View.OnClickListener moreClickListener;

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, @NonNull CommentsItem item) {
        holder.bindComments(item);
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.read_comments_layout, parent, false);
        return new CommentViewHolder(itemView);
    }

    public void setReplyClickListener(View.OnClickListener replyClickListener) {
        this.replyClickListener = replyClickListener;
    }

    /**
     * Read on every bind, so a new listener applies to a row the next time that row is bound.
     */
    public void setMoreClickListener(View.OnClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {

        private TextView moreText;
        private RecyclerView commentList;
        private MultiTypeAdapter commentAdapter;

        /**
         * Backing list that this holder's adapter reuses across binds; it is cleared and refilled
         * rather than replaced.
         */
        private List<Object> comments = new ArrayList<>();

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);

            moreText = (TextView) itemView.findViewById(R.id.tv_more_comment);
            commentList = (RecyclerView) itemView.findViewById(R.id.recycler);
            commentAdapter = new MultiTypeAdapter();
            commentAdapter.register(CommentEmptyItem.class, new CommentEmptyAdapter());

            CommentListAdapter listAdapter = new CommentListAdapter();
            listAdapter.setReplyClickListener(replyClickListener);
            commentAdapter.register(ApiEpisodeCommentResult.ApiEpisodeComment.class, listAdapter);
            commentList.setAdapter(commentAdapter);
            commentList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        }

        public void bindComments(CommentsItem item) {
            // A null list and an empty list both yield a single CommentEmptyItem, so the nested
            // list shows its placeholder instead of nothing.
            if (item.comments == null || item.comments.size() == 0) {
                comments.clear();
                comments.add(new CommentEmptyItem());
                commentAdapter.setItems(comments);
                commentAdapter.notifyDataSetChanged();
            } else {
                comments.clear();
                comments.addAll(item.comments);
                commentAdapter.setItems(comments);
                commentAdapter.notifyDataSetChanged();
            }

            // Example: totalCount 10 shows the more link formatted with 7, the count beyond three.
            // A totalCount of 3 or less hides the link with GONE, so it takes no space.
            if (item.totalCount > 3) {
                moreText.setVisibility(View.VISIBLE);
                moreText.setText(StringUtils.getString(R.string.more_comment_text, item.totalCount - 3));
                moreText.setOnClickListener(moreClickListener);
            } else {
                moreText.setVisibility(View.GONE);
            }
        }
    }
}
