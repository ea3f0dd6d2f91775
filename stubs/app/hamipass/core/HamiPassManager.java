package app.hamipass.core;

import android.content.Context;

/**
 * Stand-in for the HamiPass SDK (the telecom's subscription sign-in), which no registry serves
 * and whose service is not reachable here. No SIM subscriber is ever found: the device stays not
 * signed in through HamiPass, and nothing is bound to the account.
 */
public final class HamiPassManager {
    private HamiPassManager() {
    }

    /**
     * @param mode the SDK's environment flag as the app passes it.
     */
    public static void init(Context context, int mode) {
    }

    /** Looks for a subscriber: there is none, so nothing is signed in. */
    public static void authenticate(Context context) {
    }

    /** Called on every resume; with no subscriber there is nothing to renew. */
    public static void reauthenticate(Context context) {
    }

    /** Binds the signed-in account to the subscriber: there is none. */
    public static void bindSubscriber() {
    }
}
