/*
 * Shows a LoadingView sized to the full display width and height for each LoadingItem, so a
 * loading row fills one screen. Binding does nothing because the item carries no data.
 */
package app.home.recommend;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sysato.comic.layouts.LoadingView;

import com.drakeet.multitype.ItemViewBinder;

public class LoadingBinder extends ItemViewBinder<LoadingItem, LoadingBinder.LoadingViewHolder> {

    @Override
    public void onBindViewHolder(@NonNull LoadingViewHolder holder, @NonNull LoadingItem item) {

    }

    @NonNull
    @Override
    public LoadingViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        LinearLayout loadingView = new LoadingView(parent.getContext());

        // The display metrics are read when the view is created, so the row takes the screen size
        // at that moment and later binds do not resize it.
        DisplayMetrics outMetrics = parent.getContext().getResources().getDisplayMetrics();

        loadingView.setLayoutParams(new AbsListView.LayoutParams(outMetrics.widthPixels, outMetrics.heightPixels));
        return new LoadingViewHolder(loadingView);
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
