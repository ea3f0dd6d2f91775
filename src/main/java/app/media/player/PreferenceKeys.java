package app.media.player;

import com.book.fiction.R;

/**
 * Resource ids of the names under which the player settings are kept (see PlayerPreferences).
 */
public final class PreferenceKeys {

    public static final int DECODER_KEY = R.string.player_pref_decoder_key;
    public static final int DEFINITION_KEY = R.string.player_pref_definition_key;
    public static final int OTHER_INT_KEY = R.string.player_pref_other_int_key;
    public static final int GAPLESS_KEY = R.string.player_pref_gapless_key;
    public static final int AUTO_RETRY_KEY = R.string.player_pref_auto_retry_key;

    private PreferenceKeys() {
    }
}
