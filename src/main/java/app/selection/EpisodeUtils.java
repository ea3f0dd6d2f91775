package app.selection;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.EpisodeListAdapter;
import app.cache.EpisodeCache;
import app.player.callback.EpisodeListListener;
import com.sysato.comic.models.ComicDetailEpisodesResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EpisodeUtils {
    private static boolean loading;

    public static boolean needsLoadNext(ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes, int maxEpisode) {
        return episodes != null && episodes.size() != 0 && episodes.get(episodes.size() - 1).index < maxEpisode;
    }
    public static boolean needsLoadPrevious(ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
        return episodes != null && episodes.size() != 0 && episodes.get(0).index > 1;
    }

    public static int adjustScrollIndex(@NonNull RecyclerView recyclerView, int index) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
        if (baseAdapter != null && layoutManager != null && (layoutManager instanceof LinearLayoutManager)) {
            EpisodeListAdapter adapter = (EpisodeListAdapter)baseAdapter;
            LinearLayoutManager lm = (LinearLayoutManager)layoutManager;
            int firstVisiblePosition = lm.findFirstVisibleItemPosition();
            int lastVisiblePosition = lm.findLastVisibleItemPosition();

            if (firstVisiblePosition < 0) {
                firstVisiblePosition = 0;
            }
            if (lastVisiblePosition <= 0) {
                int columnCount = adapter.getColumnCount(recyclerView.getHeight());
                lastVisiblePosition = columnCount;
            }
            int maxPosition = adapter.getItemCount() - 1;
            int visibleSize = (lastVisiblePosition - firstVisiblePosition) / 2;
            if (firstVisiblePosition > index || (lastVisiblePosition >= index && lastVisiblePosition - index > index - firstVisiblePosition)) { // scroll up
                index -= visibleSize;
            } else { // scroll down
                index += visibleSize;
            }
            if (index < 0) {
                index = 0;
            } else if (index > maxPosition) {
                index = maxPosition;
            }
        }
        return index;
    }

    public static void loadEpisodes(int requestId, int comicId, int maxEpisode, int startEpisode, final EpisodeLoadListener listener) {
        if (loading) {
            return;
        }
        loading = true;
        EpisodeCache.loadEpisodeRange(comicId, maxEpisode, startEpisode, 200, new EpisodeListListener() {
            @Override
            public void onLoadFailed(int start, int count) {
                loading = false;
                if (listener != null) {
                    listener.onFailure(requestId);
                }
            }

            @Override
            public void onEpisodesLoaded(int episodeIndex, int size, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                loading = false;
                EpisodeUtils.sortByEpisodeNumber(episodes);
                if (listener != null) {
                    listener.onSuccess(requestId, episodeIndex, episodes);
                }
            }
        });
    }

    public static int resolveEpisodeIndex(int which, int beginEpisode, EpisodeListAdapter adapter) {
        if (adapter == null) {
            return 0;
        } else if (which == 0) {
            int start = beginEpisode - 100;
            if (start < 1) {
                start = 1;
            }
            int current = adapter.getCurrentEpisodeNumber();
            if ((current > 0) && (Math.abs(current - start)) < 50) {
                return current;
            } else {
                return start;
            }
        } else if (which == 1) {
            return adapter.getFirstEpisodeNumber()-200;
        } else if (which == 2) {
            return adapter.getLastEpisodeNumber()+1;
        } else {
            return 0;
        }
    }

    public static boolean isLoading() {
        return loading;
    }

    private static void sortByEpisodeNumber(ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
        if (episodes == null) {
            return;
        }
        Collections.sort(episodes, new Comparator<ComicDetailEpisodesResult.ComicEpisode>() {
            @Override
            public int compare(ComicDetailEpisodesResult.ComicEpisode e1, ComicDetailEpisodesResult.ComicEpisode e2) {
                return e1.index - e2.index;
            }
        });
    }

    public interface EpisodeLoadListener {
        void onSuccess(int requestId, int episodeIndex, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes);
        void onFailure(int requestId);
    }
}
