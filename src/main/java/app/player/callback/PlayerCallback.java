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
}
