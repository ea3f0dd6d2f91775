/*
 * Binds the placeholder row shown for a CommentEmptyItem in the comment list; it inflates a fixed
 * layout and binds no data, so every empty item looks the same.
 */
package app.comic.comment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;

import com.drakeet.multitype.ItemViewBinder;

public class CommentEmptyAdapter extends ItemViewBinder<CommentEmptyItem, CommentEmptyAdapter.EmptyViewHolder> {

    @Override
    public void onBindViewHolder(@NonNull EmptyViewHolder baseVH, @NonNull CommentEmptyItem item) {
        // 空View无需绑定数据
    }

    @NonNull
    @Override
    public EmptyViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Inflating with attachToRoot false lets RecyclerView add the view itself while still
        // using the parent's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_read_comment_empty_view, parent, false);
        EmptyViewHolder holder = new EmptyViewHolder(view);
        return holder;
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
