/*
 * Formats log messages from varargs pieces and writes them to the Android log at error, warning or
 * info priority, with an optional stack trace. logSilent drops its input, and buildTag prefixes
 * tags with "comic_".
 */
package com.sysato.comic.audio.log;

import android.util.Log;

public class ComicLog {

    private static final int errorPriority = Log.ERROR;

    public static void logError(String tag, Object... message) {
        logRaw(tag, errorPriority, null, message);
    }

    public static void logErrorWithThrowable(String tag, Throwable throwable, Object... message) {
        logRaw(tag, errorPriority, throwable, message);
    }

    public static void logInfo(String tag, Object... message) {
        logRaw(tag, Log.INFO, null, message);
    }

    /**
     * A single object with no throwable is printed via String.valueOf, so null becomes "null".
     * Otherwise the pieces are joined with no separator, and a stack trace follows on its own line
     * after a newline. Null or empty objs give an empty message.
     */
    public static void logRaw(String tag, int priority, Throwable throwable, Object... objs) {
        String message;
        if (throwable == null && objs != null && objs.length == 1) {
            message = String.valueOf(objs[0]);
        } else {
            StringBuilder sb = new StringBuilder();
            if (objs != null) {
                for (Object o : objs) {
                    sb.append(o);
                }
            }
            if (throwable != null) {
                sb.append("\n");
                sb.append(Log.getStackTraceString(throwable));
            }
            message = sb.toString();
        }
        Log.println(priority, tag, message);
    }

    // Debug logging is disabled; the arguments are discarded.
    public static void logSilent(String tag, Object... message) {
    }

    public static String tagFor(Class cls) {
        return buildTag(cls.getSimpleName());
    }

    // Android log tags are limited to 23 characters, including the "comic_" prefix.
    public static String buildTag(String body) {
        // Log.ERROR is 6, so the cut-off is 17: a 20-character body keeps its first 16 characters,
        // which gives a 22-character tag.
        int MaxTagLength = 23 - errorPriority;

        int rawBodyLength = body.length();
        if (rawBodyLength > MaxTagLength) {
            return "comic_" + body.substring(0, MaxTagLength - 1);
        } else {
            return "comic_" + body;
        }
    }

    public static void logWarn(String tag, Object ... objects) {
        logRaw(tag, Log.WARN, null, objects);
    }


}
