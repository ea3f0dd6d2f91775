/*
 * Shows a comic's episode table of contents as a list that loads in pages around the reader's
 * current episode and reports taps to an EpisodeSelectedListener. onViewCreated reads the
 * arguments, fills the title and status from the comic detail, and wires the adapter, retry
 * buttons, item clicks and scroll paging. onActivityCreated, which the fragment lifecycle runs
 * after onViewCreated, then asks for the page holding the current episode. Every page request goes
 * through loadEpisodes, which hands fetching to EpisodeUtils and merges the result into the
 * adapter by direction: replace, prepend or append. The scroll listener and the retry buttons are
 * the only triggers for prepend and append loads.
 */
package com.sysato.comic.apps.fragments.episodes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.apps.fragments.BaseFragment;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;

import app.adapter.EpisodeListAdapter;
import app.selection.EpisodeUtils;

import java.util.ArrayList;

public class EpisodeTocFragment extends BaseFragment {

    public static final String TAG = EpisodeTocFragment.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static final String ARG_FRAGMENT_WIDTH = "fragment_width";
    private static final String ARG_CURRENT_EPISODE = "episode_index";
    private static final String ARG_CARTOON_ID = "cartoon_id";

    private TextView titleView;
    private TextView statusView;

    private RecyclerView listView;
    private EpisodeListAdapter adapter;

    /**
     * Filled from the arguments in onViewCreated; episodeIndex is an episode number compared
     * against ComicEpisode.index, and adapter.getEpisodePosition turns it into a list row.
     */
    private int cartoonId;
    private int fragmentWidth;
    private int episodeIndex;

    /**
     * Episode count from the comic detail; it stays 0 when no detail is found, and then
     * loadEpisodes rejects every request because any positive position exceeds it.
     */
    private int totalCount;

    /**
     * Called only when the tapped episode differs from episodeIndex.
     */
    public interface EpisodeSelectedListener
    {
        void onEpisodeSelected(ComicDetailEpisodesResult.ComicEpisode currentTocItem);
    }

    private EpisodeSelectedListener listener;

    public void setEpisodeListener(EpisodeSelectedListener listener)
    {
        this.listener = listener;
    }

    /**
     * The width, current episode and comic id travel in the arguments Bundle so they are restored
     * with the fragment; they are read in onViewCreated, not here.
     */
    public static EpisodeTocFragment newInstance(int cartoonId, int screenWidth, int currentEpisode)
    {
        Bundle args = new Bundle();
        args.putInt(ARG_FRAGMENT_WIDTH, screenWidth);
        args.putInt(ARG_CURRENT_EPISODE, currentEpisode);
        args.putInt(ARG_CARTOON_ID, cartoonId);
        EpisodeTocFragment reader = new EpisodeTocFragment();
        reader.setArguments(args);
        return reader;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated has read the arguments and totalCount, so the first request
        // targets the page that contains episodeIndex.
        loadEpisodes(0);
    }

    // loadDirection: 0 = current page, 1 = previous page, 2 = next page
    private void loadEpisodes(final int loadDirection)
    {
        // workout direction/position
        int direction = EpisodeUtils.resolveEpisodeIndex(loadDirection, episodeIndex, adapter);
        // EpisodeUtils turns the direction into a position to load; positions outside
        // 1..totalCount send no request, so with totalCount 50 a result of 0 or 51 is dropped.
        if (direction <= 0 || direction > totalCount)
            return;

        // load the requested page
        EpisodeUtils.loadEpisodes(loadDirection, cartoonId, totalCount, direction, new EpisodeUtils.EpisodeLoadListener() {
            @Override
            public void onSuccess(int action, int position, ArrayList<ComicDetailEpisodesResult.ComicEpisode> items) {
                // Ignores results that arrive while the list or adapter does not exist.
                if (listView == null || adapter == null)
                    return;

                switch (action)
                {
                    // current
                    case 0:
                        // A current-page result replaces the whole list, keeping a footer when
                        // more episodes follow and a header when earlier ones exist; the highlight
                        // then moves to the row of episodeIndex.
                        boolean more = EpisodeUtils.needsLoadNext(items, totalCount);
                        boolean header = EpisodeUtils.needsLoadPrevious(items);
                        adapter.setEpisodes(items, more, header, position);
                        final int current = adapter.getEpisodePosition(episodeIndex);
                        adapter.setCurrentEpisode(current);

                        int scrollIndex = EpisodeUtils.adjustScrollIndex(listView, current);
                        listView.scrollToPosition(scrollIndex);
                        break;
                    // previous
                    case 1:
                        boolean previous = EpisodeUtils.needsLoadPrevious(items);
                        // Prepended rows shift existing content down, so the current episode's row
                        // must be looked up again after the insert.
                        adapter.prependEpisodes(items, previous);

                        final int alt = adapter.getEpisodePosition(episodeIndex);
                        adapter.setCurrentEpisode(alt);

                        if (getContext() == null)
                            return;

                        // scroll down dy = pos * itemHeight 滑动pos个列表项的高度
                        int itemHeight = (int) getContext().getResources().getDimension(R.dimen.size_53);
                        if (items != null) {
                            // Offsets the list by the height of the new rows so the rows on screen
                            // stay put: 20 prepended rows with the header still shown scroll down
                            // 20 item heights, and once the header is gone, 19.
                            int pos = items.size() - (adapter.isHeaderShown() ? 0 : 1);
                            int dy = itemHeight * pos;
                            listView.scrollBy(0, dy);
                        }
                        break;
                    // next
                    case 2:
                        boolean footer = EpisodeUtils.needsLoadNext(items, totalCount);
                        // Appending does not shift the visible rows, so no scroll correction is
                        // needed.
                        adapter.appendEpisodes(items, footer);
                        break;
                }
            }

            @Override
            public void onFailure(int action) {
                // Each failed direction leaves its own state in the adapter: 2 for the current
                // page, 6 for previous and 4 for next.
                if (adapter == null)
                    return;
                switch (action)
                {
                    case 0:
                        adapter.setViewState(2);
                        break;

                    case 1:
                        adapter.setViewState(6);
                        break;

                    case 2:
                        adapter.setViewState(4);
                        break;
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.read_cartoon_toc_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            fragmentWidth = bundle.getInt(ARG_FRAGMENT_WIDTH, 0);
            // The defaults apply only when a key is missing: width 0, episode 1 and comic 1; with
            // no Bundle at all, all three stay 0.
            episodeIndex = bundle.getInt(ARG_CURRENT_EPISODE, 1);
            cartoonId = bundle.getInt(ARG_CARTOON_ID, 1);
        }

        titleView = view.findViewById(R.id.cartoon_toc_title);
        statusView = view.findViewById(R.id.cartoon_toc_status);
        listView = view.findViewById(R.id.cartoon_toc_list);

        // The live detail from HttpApi is preferred and the cached copy is the fallback; if both
        // are null the title, the status and totalCount are left unset.
        ComicDetailResult details = HttpApi.loadComicDetail(cartoonId);
        if (details == null)
            details = AppDataCache.getComicDetail(cartoonId);
        if (details != null && details.detail != null) {
            totalCount = details.detail.episodesCount;
            int type = details.detail.type;
            titleView.setText(details.detail.title);
            // Status 1 picks the still-updating wording and any other value the completed wording,
            // both formatted with the episode count.
            if (details.detail.status == 1)
                statusView.setText(getResources().getString(R.string.total_count_update, totalCount));
            else
                statusView.setText(getResources().getString(R.string.total_count_complete, totalCount));
        }
        // The adapter is created only once, so a rebuilt view reattaches the same adapter with the
        // episodes it already holds.
        if (adapter == null) {
            adapter = new EpisodeListAdapter(getContext());
        }
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        adapter.setDisplayWidth(fragmentWidth);

        // retry listeners
        adapter.setHeaderRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null)
                    adapter.setViewState(1);
                loadEpisodes(0);
            }
        });
        adapter.setAltRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null)
                    adapter.setViewState(5);
                loadEpisodes(1);
            }
        });
        adapter.setFooterRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null)
                    adapter.setViewState(3);
                loadEpisodes(2);
            }
        });

        // listeners
        adapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is expected to tag each row with its position as an Integer;
                // untagged views are ignored.
                Object tag = v.getTag();
                if (tag == null)
                    return;
                int position = (Integer)tag;

                if (adapter == null)
                    return;
                ComicDetailEpisodesResult.ComicEpisode item = adapter.getEpisode(position);
                // Tapping the episode already open does nothing; otherwise the highlight moves to
                // that row and the listener gets the episode.
                if (item != null && item.index != episodeIndex)
                {
                    int current = adapter.getEpisodePosition(item.index);
                    adapter.setCurrentEpisode(current);
                    if (listener != null)
                        listener.onEpisodeSelected(item);
                }
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // No new page is requested while EpisodeUtils reports a load in progress, so
                // repeated scroll callbacks do not stack requests.
                if (EpisodeUtils.isLoading())
                    return;

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (adapter == null || !(layoutManager instanceof LinearLayoutManager))
                    return;

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Reaching the top row while the header is shown loads the previous page;
                // otherwise, reaching the last row while more are available loads the next. The
                // else allows at most one request per callback.
                if (firstVisibleItem == 0 && adapter.isHeaderShown()) {
                    loadEpisodes(1);
                }
                else if (lastVisibleItem == adapter.getItemCount() - 1 && adapter.isMoreAvailable()) {
                    loadEpisodes(2);
                }
            }
        });
    }
}
