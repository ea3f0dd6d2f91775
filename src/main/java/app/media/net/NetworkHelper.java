package app.media.net;

/**
 * Held by the video player (PlayerActivity.networkHelper); the player calls nothing on it.
 */
public class NetworkHelper {
}
