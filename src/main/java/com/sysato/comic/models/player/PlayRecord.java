/*
 * Plain record of a video playback state: which comic and episode, a position within a url, and a
 * play date. It carries no JSON mapping annotations, and toString prints every field under
 * snake_case labels.
 */
package com.sysato.comic.models.player;

public class PlayRecord {

    /**
     * Ids, counts, type, episode, status and totalPosition start at -1 rather than Java's 0, and
     * strings start at null, so an unfilled record reads -1 or null.
     */
    public int comicId = -1;
    public int videoEpisodeId = -1;
    public int videoEpisodeCount = -1;
    public String imageUrl = null;

    public String title = null;
    public String author = null;
    public int type = -1;
    public int episode = -1;
    public String episodeTitle = null;
    public String source = null;
    public String sourceImage = null;
    public int status = -1;
    public int totalPosition = -1;
    /**
     * urlIndex, urlPosition and playDate start at 0 instead, so a 0 in these fields does not show
     * whether they were set.
     */
    public int urlIndex = 0;
    public int urlPosition = 0;
    public long playDate = 0;

    @Override
    public String toString() {
        return "PlayRecord{" +
                "comic_id=" + comicId +
                ", video_episode_id=" + videoEpisodeId +
                ", video_episode_count=" + videoEpisodeCount +
                ", image_url='" + imageUrl + '\'' +
                ", title='" + title + '\'' +
                ", author='" + author + '\'' +
                ", type=" + type +
                ", episode=" + episode +
                ", episode_title='" + episodeTitle + '\'' +
                ", source='" + source + '\'' +
                ", source_image='" + sourceImage + '\'' +
                ", status=" + status +
                ", total_position=" + totalPosition +
                ", url_index=" + urlIndex +
                ", url_position=" + urlPosition +
                ", play_date=" + playDate +
                '}';
    }
}
