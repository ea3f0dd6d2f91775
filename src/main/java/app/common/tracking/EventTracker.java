package app.common.tracking;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

/**
 * Records a named user action with one value (sent as "type"), as an app event of the analytics
 * logger that analytics.AnalyticsEventReporter uses.
 */
public class EventTracker {

    public static void record(Context context, String event, String value) {
        Bundle params = new Bundle(1);
        params.putString("type", value);
        AppEventsLogger.newLogger(context).logEvent(event, params);
    }
}
