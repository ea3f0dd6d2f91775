package lib.sdk.init;

import android.app.Activity;

/**
 * Stand-in for the outside SDK that ComicBaseActivity initialises with each screen. The SDK is
 * not in the repo and no registry serves it; with it absent there is nothing to set up.
 */
public final class SdkInitializer {
    private SdkInitializer() {
    }

    public static void init(Activity activity) {
    }
}
