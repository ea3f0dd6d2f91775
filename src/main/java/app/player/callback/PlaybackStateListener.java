package app.player.callback;

/**
 * The detail tab of the player is told when the detail or its favourite state changed.
 */
public interface PlaybackStateListener {

    void onComplete();

    void onFavoriteChanged();
}
