/*
 * Static helpers that write Android log lines: a varargs list of objects, plus an optional
 * throwable's stack trace, becomes one message. tagFor and buildTag make prefixed, length-limited
 * tags.
 */
package com.bravovio.ad;

import android.util.Log;

public class AdLogger {
    
    private final static int defaultPriority = Log.ERROR;
    
    public static void debug(String tag, Object... objects) {
    }

    public static void error(String tag, Object... objects) {
        println(tag, defaultPriority, null, objects);
    }

    public static void warn(String tag, Object... objects) {
        println(tag, Log.WARN, null, objects);
    }

    public static void println(String tag, int priority, Throwable throwable, Object... objects) {
        String string;
        // One object and no throwable goes through String.valueOf, so a null element prints as
        // "null". Otherwise all objects are joined with no separator.
        if (throwable == null && objects != null && objects.length == 1) {
            string = String.valueOf(objects[0]);
        } else {
            StringBuilder sb = new StringBuilder();
            if (objects != null) {
                for (Object obj : objects) {
                    sb.append(obj);
                }
            }
            
            if (throwable != null) {
                sb.append("\n");
                sb.append(Log.getStackTraceString(throwable));
            }
            string = sb.toString();
        }
        
        Log.println(priority, tag, string);
    }

    public static String tagFor(Class<?> cls) {
        return buildTag(cls.getSimpleName());
    }

    public static String buildTag(String cls) {
        // With Log.ERROR equal to 6 the cutoff is 17. A 20-character name keeps its first 16
        // characters, 22 with the prefix, and names up to 17 give at most 23.
        return cls.length()> 23 - defaultPriority ? "qx_ad_" + cls.substring(0, 23 - defaultPriority - 1) : "qx_ad_" + cls;
    }
}
