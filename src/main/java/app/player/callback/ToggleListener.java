package app.player.callback;

/**
 * An episode list tells its host whether it is scrolled to the top (true) or not.
 */
public interface ToggleListener {

    void onToggled(boolean atTop);
}
