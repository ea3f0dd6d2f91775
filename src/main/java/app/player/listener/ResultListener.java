package app.player.listener;

/**
 * A comment editor reports its text: the tag of the dialog, true when sent (false when closed)
 * and the text typed.
 */
public interface ResultListener {

    void onResult(String tag, boolean success, String text);
}
