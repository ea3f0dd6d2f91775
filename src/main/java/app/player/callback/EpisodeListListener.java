package app.player.callback;

import com.sysato.comic.models.ComicDetailEpisodesResult;

import java.util.ArrayList;

/**
 * Receives a page of episodes asked from EpisodeCache. Both calls carry the first index and the
 * count that were asked for; onLoadFailed is the one made when the page could not be loaded.
 */
public interface EpisodeListListener {

    void onLoadFailed(int start, int count);

    void onEpisodesLoaded(int start, int count, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes);
}
