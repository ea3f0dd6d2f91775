package app.comic.helper;

/**
 * Held by the video player (PlayerActivity.dataHelper); the player calls nothing on it.
 */
public class ComicDataHelper {
}
