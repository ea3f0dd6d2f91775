package app.player.listener;

/**
 * A dialog reports its tag when it is cancelled or closed.
 */
public interface StringListener {

    void onResult(String tag);
}
