/*
 * Shows a grid of episode cells that the user toggles for download, and keeps two records of the
 * choice: a list of chosen episodes and a sparse map of per-episode states keyed by episode index
 * minus one. Each cell's view id is set to that key when it is bound, and the shared click
 * listener reads it back to update both records, then reports whether every cell is chosen and how
 * many are. Bulk calls select, clear or restore the choice the same way, while updateStatesById
 * and markAsDisabled feed in download progress and disabled cells. No rows appear until
 * setEpisodes is given an array.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.layouts.detail.DownloadSelectView;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ComicDetailEpisodesResult.ComicEpisode;
import com.sysato.comic.models.ComicDetailResult.ComicDetail;
import com.sysato.comic.models.DownloadBookInfo;
import com.sysato.comic.models.DownloadEpisodeInfo;

import app.download.DownloadHelper;

import java.util.ArrayList;

public class DownloadSelectAdapter extends RecyclerView.Adapter<DownloadSelectAdapter.DownloadViewHolder> {
    
    /**
     * Told of each change; the click listener, clearSelection, restoreSelection and selectAll
     * check it for null before calling it.
     */
    private SelectionListener selectionListener;
    /**
     * Order follows clicks and bulk calls; the counts that are reported come from the state map,
     * not from this list's size.
     */
    private ArrayList<ComicEpisode> selectedEpisodes;
    // per episode: 0 = unselected, 2 = selected, 4 = not selectable
    private SparseIntArray selectionStates;
    private ComicDetail detail;
    private Context context;
    private View.OnClickListener itemClickListener;
    /**
     * Number of rows, taken from the last non-null array passed to setEpisodes.
     */
    private int episodeCount;
    /**
     * Episode total from the detail; it sets the list's starting capacity and the key range that
     * the clear methods walk.
     */
    private int totalCount;
    private ComicEpisode[] episodes = null;
    
    public class DownloadViewHolder extends RecyclerView.ViewHolder {
        public DownloadSelectView selectView;
        
        public DownloadViewHolder(DownloadSelectView itemView) {
            super(itemView);
            this.selectView = itemView;
        }
    }
    
    public interface SelectionListener {
        void onSelectionChanged(boolean allSelected, int selectedCount);
    }
    
    public DownloadSelectAdapter(Context context, ComicDetail detail, SelectionListener listener) {
        super();
        this.itemClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Set to episode index minus one in onBindViewHolder, so it is the cell's state
                // key.
                int idx = v.getId();
                // Disabled cells ignore clicks and keep their look.
                if (DownloadSelectAdapter.this.selectionStates.get(idx, 0) == 4) {
                    return;
                }
                ComicEpisode episode = (ComicEpisode) v.getTag();
                // The view's own selected flag decides the direction, and the map and list follow
                // it.
                if (v.isSelected()) {
                    v.setSelected(false);
                    // Removes only the first list entry with the same key.
                    for (int i = 0; i < DownloadSelectAdapter.this.selectedEpisodes.size(); i++) {
                        if (DownloadSelectAdapter.this.selectedEpisodes.get(i).index - 1 == idx) {
                            DownloadSelectAdapter.this.selectedEpisodes.remove(i);
                            break;
                        }
                    }
                    // Only a selected state goes back to 0, so a disabled mark survives.
                    if (DownloadSelectAdapter.this.selectionStates.get(idx, 0) == 2) {
                        DownloadSelectAdapter.this.selectionStates.append(idx, 0);
                    }
                } else {
                    v.setSelected(true);
                    DownloadSelectAdapter.this.selectedEpisodes.add(episode);
                    // Only an unselected state becomes 2; e.g. episode 5 (key 4) goes from 0 to 2
                    // and joins the list.
                    if (DownloadSelectAdapter.this.selectionStates.get(idx, 0) == 0) {
                        DownloadSelectAdapter.this.selectionStates.append(idx, 2);
                    }
                }
                if (DownloadSelectAdapter.this.selectionListener != null) {
                    DownloadSelectAdapter.this.selectionListener.onSelectionChanged(DownloadSelectAdapter.this.isAllSelected(), DownloadSelectAdapter.this.getSelectedCount());
                }
            }
        };
        this.context = context;
        this.totalCount = detail.episodesCount;
        this.detail = detail;
        // Sets capacity only; the list starts empty.
        this.selectedEpisodes = new ArrayList(this.totalCount);
        this.selectionStates = new SparseIntArray();
        this.selectionListener = listener;
    }
    
    /**
     * Counts non-null episodes whose key holds 2; e.g. with keys 0 and 3 selected among 10
     * episodes the result is 2.
     */
    private int getSelectedCount() {
        int count = 0;
        if (episodes != null) {
            for (int i = 0; i < episodes.length; i++) {
                if (episodes[i] != null && selectionStates.get(episodes[i].index - 1, 0) == 2) {
                    count++;
                }
            }
        }
        return count;
    }
    
    /**
     * Counts the stored downloads of this title for types 1, 3 and 4; other types or a null list
     * give 0.
     */
    private int getDownloadedCount() {
        int count = 0;
        switch (detail.type) {
            case 1:
                ArrayList<DownloadEpisodeInfo> epList = DownloadHelper.getEpisodeList(detail.comicId);
                if (epList != null) {
                    count = epList.size();
                    break;
                }
                break;
            case 3:
                ArrayList<DownloadBookInfo> bookList = DownloadHelper.getBookList(detail.comicId);
                if (bookList != null) {
                    count = bookList.size();
                    break;
                }
                break;
            case 4:
                ArrayList<DownloadAudioBookInfo> audioBookList = DownloadHelper.getAudioBookList(detail.comicId);
                if (audioBookList != null) {
                    count = audioBookList.size();
                    break;
                }
                break;
        }
        return count;
    }
    
    /**
     * False before episodes are set. Otherwise false as soon as one non-null episode is still 0,
     * so disabled cells count as done, and an empty or all-null array gives true.
     */
    private boolean isAllSelected() {
        ComicEpisode[] all;
        int length;
        int i;
        if (this.episodes == null) {
            return false;
        }
        all = this.episodes;
        length = all.length;
        for (i = 0; i < length; i++) {
            ComicEpisode e = all[i];
            if (e != null && this.selectionStates.get(e.index - 1, 0) == 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * id is an array position. A stored state of 2 is final; otherwise the new state is taken only
     * when the stored one is -1 or the new one is 2. E.g. -1 to 1 applies, 1 to 3 is ignored, 1 to
     * 2 applies, and after that nothing changes it.
     */
    private void updateEpisodeState(int id, int state) {
        if (this.episodes[id].downloadState != 2 && (this.episodes[id].downloadState == -1 || state == 2)) {
            this.episodes[id].downloadState = state;
            notifyItemChanged(id);
        }
    }
    
    /**
     * A null fee hides the icon; fee types outside 1 to 5 and 7 leave the icon as it was.
     */
    private void bindFeeInfo(DownloadSelectView holder, ComicEpisode.FeeInformation fee) {
        if (fee == null) {
            holder.hideIcon();
            return;
        }
        switch (fee.feeType) {
            case 1:
                holder.showLockIcon(fee.status);
                break;
            case 2:
                holder.showLockStateIcon(fee.status);
                break;
            case 3:
                holder.showVipLockIcon(fee.status, fee.feeVipType);
                break;
            case 4:
                holder.showUnlockIcon(fee.status);
                break;
            case 5:
                holder.showVipLockStateIcon(fee.status, fee.feeVipType);
                break;
            case 7:
                holder.showVipLockAltIcon(fee.status, fee.feeVipType);
                break;
        }
    }
    
    public int getItemCount() {
        // No rows are reported until episodes are set.
        return this.episodes == null ? 0 : this.episodeCount;
    }
    
    /**
     * Resets every key below the total to 0 except disabled ones, empties the list, redraws and
     * reports a count of 0.
     */
    public final void clearSelection() {
        for (int i = 0; i < this.totalCount; i++) {
            if (this.selectionStates.get(i, 0) != 4) {
                this.selectionStates.append(i, 0);
            }
        }
        this.selectedEpisodes.clear();
        notifyDataSetChanged();
        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChanged(isAllSelected(), 0);
        }
    }
    
    /**
     * Every matching episode is updated, not just the first, and the rule used to match depends on
     * the title's kind.
     */
    public void updateStatesById(int bookId, int state) {
        if (this.episodes != null && this.episodes.length != 0) {
            for (int i = 0; i < this.episodes.length; i++) {
                ComicEpisode episode = this.episodes[i];
                if (episode != null) {
                    // Comics and books are matched by episode id, videos by index - 1.
                    if (PrefsHelper.isComic(detail) && episode.id == bookId) {
                        updateEpisodeState(i, state);
                    } else if (PrefsHelper.isBook(detail) && episode.id == bookId) {
                        updateEpisodeState(i, state);
                    } else if (PrefsHelper.isVideo(detail) && (episode.index - 1) == bookId) {
                        updateEpisodeState(i, state);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the adapter's own list, so callers see later changes to it.
     */
    public final ArrayList<ComicEpisode> getSelectedEpisodes() {
        return this.selectedEpisodes;
    }
    
    /**
     * Checks keys 0 to length minus 1 rather than each episode's own key; true only when all of
     * them hold 4, and an empty array gives true.
     */
    public boolean isAllDisabled() {
        if (this.episodes == null) {
            return false;
        }
        for (int i = 0; i < this.episodes.length; i++) {
            if (this.selectionStates.get(i, 0) != 4) {
                return false;
            }
        }
        return true;
    }
    
    public boolean isSelectionComplete() {
        // E.g. 10 episodes with 3 downloaded and 7 chosen gives true.
        return this.detail.episodesCount == this.selectedEpisodes.size() + getDownloadedCount();
    }
    
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        DownloadSelectView holderView = holder.selectView;
        ComicEpisode episode = this.episodes[position];
        // A null slot binds nothing.
        if (episode != null) {
            holderView.setText(String.valueOf(episode.index));
            // The id doubles as the state key read by the click listener.
            holderView.setId(episode.index - 1);
            holderView.setOnClickListener(this.itemClickListener);
            holderView.setTag(episode);
            holderView.setEnabled(true);
            bindFeeInfo(holderView, episode.feeInfo);
            // States other than 0, 2 and 4 leave the selection look unchanged.
            switch (this.selectionStates.get(episode.index - 1, 0)) {
                case 0:
                    holderView.setSelected(false);
                    return;
                case 2:
                    holderView.setSelected(true);
                    return;
                case 4:
                    // Disabled cells show a finished download when the episode's download state is
                    // 2, and the completed look otherwise.
                    if (episode.downloadState == 2) {
                        holderView.setDownloadSuccess();
                        return;
                    } else {
                        holderView.setCompletedState();
                        return;
                    }
                default:
                    return;
            }
        }
    }
    
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DownloadViewHolder(new DownloadSelectView(this.context));
    }
    
    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Unlike clearSelection, only keys holding 2 are touched.
     */
    public void notifySelectionCleared() {
        // The list is cleared and selected states are reset, keeping disabled ones.
        for (int i = 0; i < this.totalCount; i++) {
            if (this.selectionStates.get(i, 0) == 2) {
                this.selectionStates.append(i, 0);
            }
        }
        this.selectedEpisodes.clear();
        notifyDataSetChanged();
        this.selectionListener.onSelectionChanged(isAllSelected(), 0);
    }
    
    /**
     * Rebuilds the choice from a saved list: episodes whose download state is not -1, or that are
     * already disabled, are marked 4 and left out, and the rest are marked 2 and added. Keys of
     * episodes absent from the list keep their old states.
     */
    public final void restoreSelection(ArrayList<ComicEpisode> episodes) {
        this.selectedEpisodes.clear();
        if (episodes != null) {
            for (int i = 0; i < episodes.size(); i++) {
                ComicEpisode p = episodes.get(i);
                if (p != null) {
                    // Keys here use index - 1. An episode that
                    // already has a download state, or is disabled, stays 4 and is taken out of
                    // the selection.
                    if (p.downloadState != -1 || this.selectionStates.get(p.index - 1, 0) == 4) {
                        this.selectionStates.append(p.index - 1, 4);
                        this.selectedEpisodes.remove(p);
                    } else {
                        this.selectionStates.append(p.index - 1, 2);
                        this.selectedEpisodes.add(p);
                    }
                }
            }
        }
        notifyDataSetChanged();
        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChanged(isAllSelected(), getSelectedCount());
        }
    }
    
    /**
     * True adds every episode whose download state is -1 and whose key holds 0; false removes
     * every such chosen episode. The listener gets the flag itself as its all-selected value.
     */
    public final void selectAll(boolean select) {
        int count = 0;
        int i;
        ComicEpisode ep;
        if (select) {
            for (i = 0; i < this.episodeCount; i++) {
                ep = this.episodes[i];
                // E.g. with 5 episodes, one already chosen and one downloaded, selecting all adds
                // 3 and reports 4; a skipped episode is counted only if its key holds 2.
                if (ep == null || ep.downloadState != -1 || this.selectionStates.get(ep.index - 1, 0) != 0) {
                    if (ep != null && this.selectionStates.get(ep.index - 1, 0) == 2) {
                        count++;
                    }
                } else {
                    // Episodes already at 2 are not added again, so the list keeps one entry for
                    // each.
                    this.selectedEpisodes.add(ep);
                    count++;
                    this.selectionStates.append(ep.index - 1, 2);
                }
            }
        } else {
            for (i = 0; i < this.episodeCount; i++) {
                ep = this.episodes[i];
                // Only episodes with download state -1 are cleared, and the count stays 0, so the
                // listener gets false and 0.
                if (ep != null && ep.downloadState == -1 && this.selectionStates.get(ep.index - 1, 0) == 2) {
                    int j = 0;
                    while (j < this.selectedEpisodes.size()) {
                        if (this.selectedEpisodes.get(j).index != ep.index) {
                            j++;
                        } else {
                            this.selectedEpisodes.remove(j);
                            break;
                        }
                    }
                    // The key is reset even when no list entry had the same index.
                    this.selectionStates.append(ep.index - 1, 0);
                }
            }
        }
        notifyDataSetChanged();
        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChanged(select, count);
        }
    }
    
    /**
     * A null array keeps the current episodes but still redraws. The reported count reflects any
     * states set before the episodes arrived.
     */
    public void setEpisodes(ComicEpisode[] episodes) {
        if (episodes != null) {
            this.episodes = episodes;
            this.episodeCount = episodes.length;
            this.selectionListener.onSelectionChanged(isAllSelected(), getSelectedCount());
        }
        notifyDataSetChanged();
    }
    
    /**
     * The key must follow the index-minus-one scheme, and the row is not redrawn here.
     */
    public final void markAsDisabled(int index) {
        if (this.selectionStates != null) {
            this.selectionStates.append(index, 4);
        }
    }
}
