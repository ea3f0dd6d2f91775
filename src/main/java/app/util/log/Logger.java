package app.util.log;

import android.util.Log;

import java.util.Locale;

public class Logger {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Locale.US keeps number formatting independent of the device locale.
     */
    public static void infof(String tag, String format, Object... args) {
        info(tag, String.format(Locale.US, format, args));
    }

    public static void printStackTrace(Throwable e) {
        e.printStackTrace();
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

}
