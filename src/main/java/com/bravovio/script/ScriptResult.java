/*
 * Carries what one script load produced: urls with durations in milliseconds at the same index,
 * extra fields read from the native state, and the handle of that still-open state.
 */
package com.bravovio.script;

public class ScriptResult {
    public boolean busy;
    public int[] bytes;
    public int[] durations;
    public String[] headers;
    public String[] urls;
    public String suffix;
    public String[][] backupUrls;
    /**
     * Zero means no open native state; releaseResult sets it to zero.
     */
    public long nativeHandle;

    public ScriptResult() {
        nativeHandle = 0;
        busy = false;
    }

    public ScriptResult(int count) {
        // With a count of zero or less, urls and durations stay null.
        if (count > 0) {
            urls = new String[count];
            durations = new int[count];
        }

        nativeHandle = 0;
        busy = false;
    }
}
