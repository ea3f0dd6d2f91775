/*
 * Reads player settings from a private SharedPreferences file, opened once with the application
 * context from SdkApplication and reached through a lazily created singleton. Each getter first
 * looks up its key as a string resource and then reads the stored value, so the key names are held
 * in resources.
 */
package app.media.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.context.SdkApplication;

/**
 * <p>Description : 播放器配置</p>
 */

public class PlayerPreferences {

    private Context context;
    private SharedPreferences preferences;
    private static PlayerPreferences instance;

    private PlayerPreferences() {
        context = SdkApplication.getInstance();
        preferences = context.getSharedPreferences("truecolor_player_preference", Context.MODE_PRIVATE);
    }

    public static PlayerPreferences getInstance() {
        if (instance == null) {
            instance = new PlayerPreferences();
        }
        return instance;
    }

    /**
     * The value is stored as a string and parsed here: a missing or empty entry gives 0, "2" gives
     * 2, and a non-numeric string makes Integer.parseInt throw NumberFormatException.
     */
    public int getDecoderSetting() {
        String key = context.getString(PreferenceKeys.DECODER_KEY);
        String result = preferences.getString(key, "");
        return TextUtils.isEmpty(result) ? 0 : Integer.parseInt(result);
    }

    public int getDefinitionSetting() {
        String key = context.getString(PreferenceKeys.DEFINITION_KEY);
        String result = preferences.getString(key, "");
        return TextUtils.isEmpty(result) ? 0 : Integer.parseInt(result);
    }

    public int getOtherIntSetting() {
        String key = context.getString(PreferenceKeys.OTHER_INT_KEY);
        String result = preferences.getString(key, "");
        return TextUtils.isEmpty(result) ? 0 : Integer.parseInt(result);
    }

    /**
     * Boolean entries are stored as booleans, not strings, and default to false when absent.
     */
    public boolean isGaplessEnabled() {
        String key = context.getString(PreferenceKeys.GAPLESS_KEY);
        return preferences.getBoolean(key, false);
    }

    public boolean isAutoRetryEnabled() {
        String key = context.getString(PreferenceKeys.AUTO_RETRY_KEY);
        return preferences.getBoolean(key, false);
    }
}
