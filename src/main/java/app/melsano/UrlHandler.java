/*
 * Contract for one routing stage: return true when the URI was consumed, so dispatch stops.
 */
package app.melsano;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public interface UrlHandler{
	boolean handle(Context context, Uri url, RouteCallback callback, Bundle params);
}
