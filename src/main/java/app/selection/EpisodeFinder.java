package app.selection;

import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;

import java.util.ArrayList;

/**
 * Finds an episode of a comic in a loaded episode list by its 1-based index (the number callers
 * step through with next/previous and the download broadcasts carry).
 */
public class EpisodeFinder {

    /**
     * The episode whose index is the given one, or null when there is no comic, no list or no
     * such episode in it.
     */
    public static ComicDetailEpisodesResult.ComicEpisode find(ComicDetailResult.ComicDetail detail,
            ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes, int index) {
        if (detail == null || episodes == null) {
            return null;
        }
        for (ComicDetailEpisodesResult.ComicEpisode episode : episodes) {
            if (episode != null && episode.index == index) {
                return episode;
            }
        }
        return null;
    }
}
