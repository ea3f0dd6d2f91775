/*
 * Route callback whose start and finish hooks both do nothing; dispatch() uses it when a caller
 * passes no callback.
 */
package app.melsano;

import android.content.Context;
import android.os.Bundle;

class DefaultRouteCallback implements RouteCallback {
    @Override
    public void onStart(Context context, Bundle params) {}

    @Override
    public void onFinish(Context context, Bundle params) {}
}
