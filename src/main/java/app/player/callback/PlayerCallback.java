package app.player.callback;

/**
 * What the player asks of the episode list on its episodes tab.
 */
public interface PlayerCallback {

    void setToggleListener(ToggleListener listener);

    /**
     * Shows the page holding the episode being played.
     */
    void onPlay();

    /**
     * Reloads the episodes, for example after the detail or the episode changed.
     */
    void onRefresh();

    /**
     * Orders the list: 0 from the first episode, 1 from the last.
     */
    void onSeek(int order);

    /**
     * Scrolls the list back to its top.
     */
    void onFinish();

    /**
     * The player paused, or its detail or purchase changed: the list keeps its episodes as they
     * are (a list fragment's own Fragment.onPause serves).
     */
    void onPause();

    /**
     * The player switched to another episode: the list stops scrolling.
     */
    void stop();

    /**
     * The player hid its controls: the list stops scrolling.
     */
    void dismiss();
}
