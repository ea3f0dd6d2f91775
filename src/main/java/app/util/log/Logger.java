/*
 * Wraps android.util.Log with short static helpers. Most one-argument methods log at debug or info
 * level under a fixed default tag, either directly or by forwarding to d or i. Printer keeps one
 * tag for repeated debug calls. Object values pass through toText first, so arrays print their
 * elements.
 */
package app.util.log;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public class Logger {

    /**
     * Tag of the calls that give none.
     */
    private static final String DEFAULT_TAG = "Logger";

    /**
     * Debug lines under one tag: Logger.tag("player").d(value).
     */
    public static final class Printer {
        private final String tag;

        private Printer(String tag) {
            this.tag = tag;
        }

        public void d(Object value) {
            Log.d(tag, toText(value));
        }

        public void debug(Object value) {
            d(value);
        }
    }

    public static Printer tag(String tag) {
        return new Printer(tag);
    }

    public static void d(Object value) {
        Log.d(DEFAULT_TAG, toText(value));
    }

    public static void debug(Object value) {
        d(value);
    }

    public static void log(Object value) {
        d(value);
    }

    public static void log(String tag, Object value) {
        Log.d(tag, toText(value));
    }

    public static void print(Object value) {
        d(value);
    }

    public static void i(Object value) {
        Log.i(DEFAULT_TAG, toText(value));
    }

    public static void info(Object value) {
        i(value);
    }

    public static void error(String msg) {
        Log.e(DEFAULT_TAG, msg);
    }

    /**
     * Arrays show their elements; null shows as "null".
     */
    private static String toText(Object value) {
        if (value instanceof Object[]) {
            // deepToString also expands nested arrays; primitive arrays such as int[] are not
            // Object[] and fall to String.valueOf, which prints type and hash.
            return Arrays.deepToString((Object[]) value);
        }
        return String.valueOf(value);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void infof(String tag, String format, Object... args) {
        // Locale.US keeps number formatting, such as the decimal point, the same on every device
        // locale.
        info(tag, String.format(Locale.US, format, args));
    }

    public static void printStackTrace(Throwable e) {
        // Writes to standard error rather than through Log.
        e.printStackTrace();
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

}
