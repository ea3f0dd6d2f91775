package app.share.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.bravovio.thirdparty.annotations.ThirdPartyFactory;

import java.lang.reflect.Method;

/**
 * Entry to the third-party providers by type: 1 Facebook, 4 Google. A provider is made once, by
 * the @ThirdPartyFactory method of its class, and kept; a provider that can't be made answers
 * every sign-in with an error.
 */
public class ThirdPartyManager {

    private static final SparseArray<String> VENDORS = new SparseArray<>();
    private static final SparseArray<ThirdPartyProvider> PROVIDERS = new SparseArray<>();

    static {
        VENDORS.put(1, "com.bravovio.thirdparty.vendors.ThirdPartyFacebook");
        VENDORS.put(4, "com.bravovio.thirdparty.vendors.ThirdPartyGoogle");
    }

    private static synchronized ThirdPartyProvider getProvider(Activity activity, int type) {
        ThirdPartyProvider provider = PROVIDERS.get(type);
        String className = VENDORS.get(type);
        if (provider != null || className == null || activity == null) {
            return provider;
        }
        try {
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                if (method.isAnnotationPresent(ThirdPartyFactory.class)) {
                    provider = (ThirdPartyProvider) method.invoke(null, activity, type);
                    break;
                }
            }
        } catch (Exception e) {
            // the vendor's SDK could not be set up (no SDK, no app id): no provider
            provider = null;
        }
        if (provider != null) {
            PROVIDERS.put(type, provider);
        }
        return provider;
    }

    public static void login(int type, Activity activity, ThirdPartyCallback listener) {
        ThirdPartyProvider provider = getProvider(activity, type);
        if (provider != null) {
            provider.login(activity, listener);
        } else if (listener != null) {
            listener.onError(type, -1, null);
        }
    }

    public static void share(int type, Activity activity, ShareContent2 content, ThirdPartyCallback listener) {
        ThirdPartyProvider provider = getProvider(activity, type);
        if (provider != null) {
            provider.share(activity, content, listener);
        } else if (listener != null) {
            listener.onError(type, -1, null);
        }
    }

    /**
     * Hands an activity result to every provider made so far; each one takes only its own
     * request codes.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < PROVIDERS.size(); i++) {
            PROVIDERS.valueAt(i).onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Signs out of every provider and forgets their saved accounts.
     */
    public static void logout(Context context) {
        for (int i = 0; i < VENDORS.size(); i++) {
            int type = VENDORS.keyAt(i);
            ThirdPartyProvider provider = PROVIDERS.get(type);
            if (provider != null) {
                provider.logout(context);
            } else {
                ThirdPartyProvider.prefs(context).edit().remove(ThirdPartyProvider.userKey(type)).apply();
            }
        }
    }
}
