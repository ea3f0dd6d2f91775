/*
 * Fills a row with a ReadDownloadingView for each EmptyItem. The item carries no data, so binding
 * leaves the view untouched.
 */
package app.home.recommend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sysato.comic.layouts.items.reader.ReadDownloadingView;

import com.drakeet.multitype.ItemViewBinder;

public class EmptyBinder extends ItemViewBinder<EmptyItem, EmptyBinder.EmptyViewHolder> {

    @Override
    public void onBindViewHolder(@NonNull EmptyViewHolder holder, @NonNull EmptyItem item) {

    }

    @NonNull
    @Override
    public EmptyViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // No layout is inflated here: the view is constructed directly from the parent's context,
        // and no layout params are set on it.
        ReadDownloadingView emptyView = new ReadDownloadingView(parent.getContext());
        return new EmptyViewHolder(emptyView);
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
