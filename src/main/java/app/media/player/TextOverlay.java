package app.media.player;

import android.graphics.Rect;

/**
 * Subtitle data passed to {@link Player.OnTimedTextListener}.
 */
public final class TextOverlay {

    public TextOverlay(Rect bounds, String text) {
    }
}
