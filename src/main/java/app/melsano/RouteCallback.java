/*
 * Hooks a handler calls at the start and finish of routing.
 */
package app.melsano;

import android.content.Context;
import android.os.Bundle;

public interface RouteCallback{
    void onStart(Context context, Bundle params);
    void onFinish(Context context, Bundle params);
}
