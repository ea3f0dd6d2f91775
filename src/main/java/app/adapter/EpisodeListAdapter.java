/*
 * Feeds a table-of-contents list whose rows depend on a view state: in states 1 and 2 a single
 * full-size row shows loading or an error; otherwise the episodes are shown, with an optional
 * header row first and an optional footer row last. The header shows a loading image, or an error
 * with retry in state 6, and the footer shows a loading image, or an error with retry in state 4.
 * Callers set, append or prepend episodes, and each of these calls moves the list to state 0 or 2
 * and redraws it. Retry and click listeners are attached when rows are created or bound, so they
 * must be set before the list is drawn.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.layouts.LoadingImageView;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.read.TocItemView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.BlankViewHolder;
import com.sysato.comic.layouts.viewholders.BlankViewHolder2;
import com.sysato.comic.layouts.viewholders.ContainerViewHolder;
import com.sysato.comic.layouts.viewholders.LoadingViewHolder;
import com.sysato.comic.layouts.viewholders.SpacerViewHolder;
import com.sysato.comic.models.ComicDetailEpisodesResult.ComicEpisode;
import com.sysato.comic.models.UserSession;

import java.util.ArrayList;

public class EpisodeListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private Context context;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener headerRetryListener;
    private View.OnClickListener footerRetryListener;
    private View.OnClickListener altRetryListener;
    private ArrayList<ComicEpisode> episodes;
    private boolean headerShown = false;
    private boolean moreAvailable = false;
    /**
     * Starts at 1, so a new adapter shows the full-size loading row.
     */
    private int viewState = 1;
    /**
     * Stored by setEpisodes and returned unchanged; rows are highlighted by currentEpisode
     * instead.
     */
    private int currentEpisodeNumber = -1;
    /**
     * A list index, not an episode number, compared with each row's index after the header offset.
     */
    private int currentEpisode;
    private int displayWidth;
    private int itemWidth;

    public EpisodeListAdapter(Context ctx) {
        this.context = ctx;
        // Pixel width of one cell, used for column counts and for the loading image rows.
        this.itemWidth = (int)ctx.getResources().getDimension(R.dimen.size_53);
    }

    /**
     * Returns 0 when there is no fee info, when type 1 has a fee of 0, when type 2 has an
     * unlockDay below 1, or when type 2 applies and the user is VIP; otherwise 2 if the fee status
     * is set, else 1.
     */
    private int getEpisodeViewType(ComicEpisode e) {
        ComicEpisode.FeeInformation f = e.feeInfo;
        if (f != null && ((f.feeType != 1 || f.fee != 0) && ((f.feeType != 2 || f.unlockDay >= 1) && (f.feeType != 2 || !UserSession.isVip())))) {
            if (e.feeInfo.status) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Rounds up so a partial cell counts; e.g. 1080 over a 160-pixel cell gives 6.75, so 7
     * columns.
     */
    public int getColumnCount(float displayWidth) {
        return (int) Math.ceil(displayWidth / this.itemWidth);
    }

    public ComicEpisode getEpisode(int position) {
        // Adapter positions include the header, so one is taken off; out-of-range positions give
        // null.
        position -= (this.headerShown ? 1 : 0);
        if (this.episodes != null && position >= 0 && position < this.episodes.size()) {
            return this.episodes.get(position);
        } else {
            return null;
        }
    }

    public int getFirstEpisodeNumber() {
        if (this.episodes == null || this.episodes.size() == 0) {
            return 0;
        } else {
            return this.episodes.get(0).index;
        }
    }

    public boolean isMoreAvailable() {
        return this.moreAvailable;
    }

    public int getItemCount() {
        // E.g. 20 episodes with a header and more available give 22 rows: the header at 0,
        // episodes at 1 to 20, the footer at 21.
        if (viewState != 1 && viewState != 2) {
            return getEpisodeCount() + (this.headerShown ? 1 : 0) + (this.moreAvailable ? 1 : 0);
        } else {
            return 1;
        }
    }

    public int getItemViewType(int position) {
        if (viewState != 1 && viewState != 2) {
            if (position == 0 && this.headerShown) {
                if (viewState == 6) {
                    return 6;
                } else {
                    return 5;
                }
            } else if (position == getEpisodeCount() + (this.headerShown ? 1 : 0)) {
                if (viewState == 4) {
                    return 4;
                } else {
                    return 3;
                }
            }
        } else {
            return viewState;
        }
        // Episode rows.
        return 0;
    }

    public boolean isHeaderShown() {
        return this.headerShown;
    }

    protected int getEpisodeCount() {
        if (this.episodes == null) {
            return 0;
        } else {
            return this.episodes.size();
        }
    }

    public int getLastEpisodeNumber() {
        if (this.episodes == null || this.episodes.size() == 0) {
            return 0;
        } else {
            return this.episodes.get(this.episodes.size() - 1).index;
        }
    }

    /**
     * Returns a list index without the header offset, and 0 when no episode matches, the same
     * value as for the first episode.
     */
    public int getEpisodePosition(int episodeNumber) {
        if (this.episodes != null) {
            for (int i = 0; i < this.episodes.size(); i++) {
                ComicEpisode e = this.episodes.get(i);
                if (e != null && e.index == episodeNumber) {
                    return i;
                }
            }
        }

        return 0;
    }

    public int getCurrentEpisodeNumber() {
        return this.currentEpisodeNumber;
    }

    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == 0) {
            // A header row shifts the list index down by one.
            int index = position;
            if (this.headerShown) {
                index -= 1;
            }

            ComicEpisode episode = episodes.get(index);
            if (episode != null) {
                TocItemView holderView = (TocItemView)holder.itemView;
                holderView.setTitle(episode.title);
                holderView.setStatus(getEpisodeViewType(episode));

                // Compared by list index, so setCurrentEpisode needs the position in the list.
                if (index == this.currentEpisode) {
                    holderView.setIsCurrent(true);
                } else {
                    holderView.setIsCurrent(false);
                }

                // the tag holds the adapter position, header included
                holderView.setTag(position);
                holderView.setOnClickListener(this.itemClickListener);
                holderView.resetLayout();
                return ;
            }
        }
    }

    @NonNull
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 3:
            case 5:
                // Header and footer loading rows share one view kind, sized from the display and
                // cell widths.
                LoadingImageView loadingImage = new LoadingImageView(this.context, this.displayWidth, this.itemWidth);
                return new ContainerViewHolder(loadingImage);
            case 4:
            case 6:
                View alt = LayoutInflater.from(this.context).inflate(R.layout.list_error_layout, parent, false);
                alt.setLayoutParams(new AbsListView.LayoutParams(-1, -2));

                // The listener set at this moment is kept by this row; later setter calls do not
                // reach it.
                if (viewType == 4) {
                    alt.findViewById(R.id.list_error_btn).setOnClickListener(this.footerRetryListener);
                } else {
                    alt.findViewById(R.id.list_error_btn).setOnClickListener(this.altRetryListener);
                }

                return new SpacerViewHolder(alt);
            case 1:
                LoadingView loadingFull = new LoadingView(this.context);
                // -1 makes it fill the parent.
                loadingFull.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
                return new LoadingViewHolder(loadingFull);
            case 0:
                TocItemView item = new TocItemView(this.context);
                return new BlankViewHolder(item);
            case 2:
                View error = LayoutInflater.from(this.context).inflate(R.layout.list_error_layout, parent, false);
                error.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
                // The full-size error row of state 2 uses the header retry listener.
                error.findViewById(R.id.list_error_btn).setOnClickListener(this.headerRetryListener);
                return new BlankViewHolder2(error);
            default:
                return null;
        }
    }

    public void setEpisodes(ArrayList<ComicEpisode> episodes, boolean moreAvailable, boolean headerShown, int curEpisodeNumber) {
        this.episodes = episodes;
        this.moreAvailable = moreAvailable;
        this.headerShown = headerShown;
        this.currentEpisodeNumber = curEpisodeNumber;

        // A null or empty list shows the full-size row of state 2.
        if (this.episodes == null || this.episodes.size() == 0) {
            setViewState(2);
        } else {
            setViewState(0);
        }
    }

    /**
     * New episodes go after the current ones, and the footer follows moreAvailable.
     */
    public void appendEpisodes(ArrayList<ComicEpisode> episodes, boolean moreAvailable) {
        this.moreAvailable = moreAvailable;
        if (this.episodes == null) {
            this.episodes = new ArrayList<>();
        }

        if (episodes != null) {
            this.episodes.addAll(episodes);
        }

        setViewState(0);
    }

    public void prependEpisodes(ArrayList<ComicEpisode> episodes, boolean headerShown) {
        this.headerShown = headerShown;
        if (this.episodes == null) {
            this.episodes = new ArrayList<>();
        }

        if (episodes != null) {
            // Inserted at the front, so the list indexes of existing episodes grow by the inserted
            // count.
            this.episodes.addAll(0, episodes);
        }

        setViewState(0);
    }

    public void setCurrentEpisode(int currentEpisode) {
        this.currentEpisode = currentEpisode;
        this.notifyDataSetChanged();
    }

    /**
     * Redraws the whole list because the row count and types can change with the state.
     */
    public void setViewState(int state) {
        this.viewState = state;
        this.notifyDataSetChanged();
    }

    public void setHeaderRetryListener(View.OnClickListener listener) {
        this.headerRetryListener = listener;
    }

    public void setFooterRetryListener(View.OnClickListener listener) {
        this.footerRetryListener = listener;
    }

    public void setAltRetryListener(View.OnClickListener listener) {
        this.altRetryListener = listener;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setDisplayWidth(int width) {
        this.displayWidth = width;
    }
}
