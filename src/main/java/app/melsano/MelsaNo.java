/*
 * Static entry point of the URL router. The open* methods all funnel into dispatch(), which
 * replaces a null callback with one shared no-op instance. It then offers the URI to registered
 * handlers and falls back to AppLinkHandler when none takes it. openWithCallbackString and the
 * string variants ignore null or empty strings.
 */
package app.melsano;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MelsaNo {
    private static final List<UrlHandler> handlers = new ArrayList<UrlHandler>();
    private static final AppLinkHandler defaultHandler = new AppLinkHandler();
    /**
     * Created lazily on the first dispatch without a callback, then reused by every later call.
     */
    private static RouteCallback defaultCallback;

	public static void open(final Context context, final Uri url, final Bundle params) {
        dispatch(context, null, url, params);
	}

    public static void openWithCallback(final Context context, final RouteCallback callback, final Uri url) {
        dispatch(context, callback, url, null);
    }

    public static void dispatch(final Context context, RouteCallback callback, final Uri url, final Bundle params) {
        if (callback  == null) {
            if (defaultCallback  == null) {
                defaultCallback  = new DefaultRouteCallback();
            }
            callback = defaultCallback;
        }

        // Handlers are tried in list order and the first one returning true ends the search; null
        // entries are skipped.
        for (UrlHandler handler : handlers) {
            if (handler != null &&
                    handler.handle(context, url, callback, params)) {
                return;
            }
        }

        // Do default.
        defaultHandler.handle(context, url, callback, params);
    }

    public static void openWithCallbackString(final Context context, final RouteCallback callback, String urlString, Bundle params) {
        if (urlString != null && !urlString.equals("")) {
            final Uri url = Uri.parse(urlString);
            MelsaNo.dispatch(context, callback, url, params);
        }
    }

    public static void openString(final Context context, String urlString) {
        if (urlString != null && !urlString.equals("")) {
            openWithCallbackString(context, null, urlString, null);
        }
    }

    public static void openStringWithExtras(final Context context, String urlString, Bundle params) {
        if (urlString != null && !urlString.equals("")) {
            openWithCallbackString(context, null, urlString, params);
        }
    }

	public static void registerHandler(UrlHandler handler) {
		// Inserting at index 0 makes the most recently registered handler run first, ahead of
		// earlier ones.
		synchronized (handlers) {handlers.add(0, handler);}
	}
	
	public static void addBlockedScheme(String scheme) {
		AppLinkHandler.addBlockedScheme(scheme);
	}

}
