/*
 * Shows one episode row in the detail list and opens the reader when it is tapped.
 * onCreateViewHolder inflates the row, and the holder wraps its episode sub-view in an
 * EpisodeListViewHolder. bind fills that sub-view from the item's episode and stores the item as
 * the sub-view's tag. The holder itself is then the single click listener and reads back whichever
 * item was bound last.
 */
package app.detail.binder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.layouts.viewholders.EpisodeListViewHolder;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import app.comic.detail.item.ComicDetailEpisodeItem;

public class DetailEpisodeBinder extends com.drakeet.multitype.ItemViewBinder<ComicDetailEpisodeItem, DetailEpisodeBinder.EpisodeHolder> {


    @Override
    public void onBindViewHolder(@NonNull final EpisodeHolder holder, @NonNull final ComicDetailEpisodeItem item) {
        holder.bind(item);
    }

    @NonNull
    @Override
    public EpisodeHolder onCreateViewHolder(@NonNull final LayoutInflater layoutInflater, @NonNull final ViewGroup viewGroup) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_detail_new_episode_item, viewGroup, false);
        return new EpisodeHolder(view);
    }

    class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private EpisodeListViewHolder episodeView; // 最新章节布局

        public EpisodeHolder(@NonNull final View itemView) {

            super(itemView);

            final View episodeRootView = itemView.findViewById(R.id.detail_info_new_episode);
            episodeView = new EpisodeListViewHolder(episodeRootView);
        }

        /**
         * The new marker, undimmed title and hidden unlock icon get the same fixed values on each
         * bind, so a recycled row never keeps flags from an earlier episode.
         */
        public void bind(final ComicDetailEpisodeItem item) {
            final ComicDetailEpisodesResult.ComicEpisode episode = item.episode;
            episodeView.setTitle(episode.title);
            episodeView.setNewVisible(true);
            episodeView.setDate(episode.createdAt);
            episodeView.setTitleDimmed(false);
            episodeView.setTitleUnlockIconVisible(false);
            episodeView.itemView.setTag(item);
            episodeView.itemView.setOnClickListener(EpisodeHolder.this);
            episodeView.bindFee(episode.feeInfo);
        }

        @Override
        public void onClick(final View view) {
            // The tag was set in bind, so this is the item currently shown, not the one the holder
            // was first bound to.
            final ComicDetailEpisodeItem item = (ComicDetailEpisodeItem) view.getTag();
            final Activity activity = (Activity) itemView.getContext();
            if (activity instanceof DetailActivity) {
                final ComicDetailEpisodesResult.ComicEpisode episode = item.episode;
                // Only book details open anything; for other details, or outside a DetailActivity,
                // the tap does nothing.
                if (PrefsHelper.isBook(item.detail)) {
                    ((DetailActivity) activity).openBookRead(item.detail.comicId, episode.id);
                }
            }
        }
    }

}
