/*
 * Loads a script url through a native library on a background task, turns the native state into a
 * ScriptResult and hands it to a ScriptCallback. fetchScript opens a native state handle and
 * copies urls, durations and extra fields out of it, but keeps the handle open in the result so
 * getSegmentUrl can resolve segment urls later. releaseResult and loadSegmentUrl share the
 * result's busy flag and handle, read and written under the result's lock, to decide which of them
 * closes the native state. Both native-work tasks run on the "script" runner.
 */
package com.bravovio.script;

import android.os.Bundle;
import android.text.TextUtils;

import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

public class ScriptUtils {

    /**
     * Runs the native close on the "script" runner instead of the caller's thread; releaseResult
     * posts it.
     */
    public static class CloseStateTask extends BackgroundTask {
        private long nativeHandle;

        public CloseStateTask(long nativeHandle) {
            this.nativeHandle = nativeHandle;
        }

        @Override
        public void doInBackground() {
            nativeCloseState(nativeHandle);
        }
    }

    /**
     * Loads a script in the background and passes the result, or null when nothing usable loaded,
     * to the callback along with its bundle.
     */
    public static class LoadScriptTask extends BackgroundTask {
        private ScriptCallback callback;
        private Bundle bundle;
        private boolean forceReload;
        private String url;

        public LoadScriptTask(String url, boolean forceReload, ScriptCallback callback, Bundle bundle) {
            this.url = url;
            this.forceReload = forceReload;
            this.callback = callback;
            this.bundle = bundle;
        }

        @Override
        public void doInBackground() {
            ScriptResult result = loadScript(url, forceReload);

            // A result with no urls is released and replaced by null, so the callback sees either
            // null or at least one url.
            boolean isEmpty = result == null || result.urls == null || result.urls.length <= 0;
            if (isEmpty) {
                releaseResult(result);
                result = null;
            }

            synchronized (this) {
                // a callback that returns true takes over the result and releases it itself
                if (callback == null || !callback.onResult(result, bundle)) {
                    releaseResult(result);
                }
            }
        }
    }

    private static boolean allowFallback;
    /**
     * Set once System.loadLibrary succeeds; loadScript and loadSegmentUrl return null while it is
     * false.
     */
    private static boolean libraryLoaded;
    private static boolean preferHttps;

    /**
     * Both flags are stored for later fetches and only passed on to nativeGetUrls; a fetch already
     * running keeps the values it read.
     */
    public static void configure(boolean httpsEnabled, boolean allowFallbackHost) {
        preferHttps = httpsEnabled;
        allowFallback = allowFallbackHost;
    }

    /**
     * The callback is invoked from the task's doInBackground, not on the calling thread.
     */
    public static void executeAsync(String url, boolean forceReload, ScriptCallback callback, Bundle bundle) {
        TaskRunner.execute("script", new LoadScriptTask(url, forceReload, callback, bundle));
    }

    public static String getErrorMessage() {
        return nativeGetErrorMessage();
    }

    /**
     * On success the returned url also replaces result.urls[index]; it returns null when the
     * library is absent, the result was released or the index is out of range.
     */
    public static String getSegmentUrl(ScriptResult result, int index) {
        return loadSegmentUrl(result, index);
    }

    /**
     * Opens a native state for url, reads its url list and extras, and leaves the state open
     * inside the result; on any failure the state is closed and null is returned.
     */
    private static ScriptResult fetchScript(String url, boolean forceReload, boolean enableTsParsing) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        long stateHandle = 0;
        try {
            // A zero handle means no state was opened, so there is nothing to close.
            stateHandle = nativeDoString(url, enableTsParsing);
            if (stateHandle == 0) {
                return null;
            }

            String[] urls = nativeGetUrls(stateHandle, forceReload, allowFallback, preferHttps);
            if (urls == null || urls.length <= 0) {
                // Closed here because no result will own this state.
                nativeCloseState(stateHandle);
                return null;
            }

            // the first half holds the urls, the second half their durations in seconds
            int count = urls.length / 2;
            // For urls of length 4, count is 2 and urls[2] "1.5" becomes durations[0] = 1500. An
            // odd length drops the last entry, and a length of 1 gives count 0, a result with null
            // urls, which LoadScriptTask then treats as empty.
            ScriptResult result = new ScriptResult(count);
            result.nativeHandle = stateHandle;

            for (int i = 0; i < count; i++) {
                result.urls[i] = urls[i];
                result.durations[i] = (int) (parseDuration(urls[i + count]) * 1000.0);
            }

            result.backupUrls = nativeGetBackupUrls(stateHandle);
            result.suffix = nativeGetSuffix(stateHandle);
            result.headers = nativeGetHeaders(stateHandle);
            result.bytes = nativeGetBytes(stateHandle);

            return result;
        } catch (Exception | Error ignored) {
            if (stateHandle != 0) {
                nativeCloseState(stateHandle);
            }
        }

        return null;
    }

    /**
     * Returns 0.0 for null or non-numeric text so one bad duration does not fail the whole fetch.
     */
    private static double parseDuration(String value) {
        if (value == null) {
            return 0.0;
        }

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    /**
     * Static synchronized, so segment lookups for all results run one at a time on the class lock.
     */
    private static synchronized String loadSegmentUrl(ScriptResult result, int index) {
        if (!libraryLoaded) {
            return null;
        }

        if (result == null || result.nativeHandle == 0) {
            return null;
        }

        if (result.urls == null || index < 0 || index >= result.urls.length) {
            return null;
        }

        // While busy is true, releaseResult leaves the state open for the native call below.
        result.busy = true;
        long stateHandle = result.nativeHandle;

        String segmentUrl = nativeGetSegmentUrl(stateHandle, index);
        if (segmentUrl != null) {
            result.urls[index] = segmentUrl;
        }

        boolean released;
        // Under the same lock releaseResult takes: a zero handle here means releaseResult ran
        // during the call and skipped the close because busy was set.
        synchronized (result) {
            result.busy = false;
            released = result.nativeHandle == 0;
        }

        // the result was released while in use, so the state is closed here
        if (released) {
            nativeCloseState(stateHandle);
        }

        return segmentUrl;
    }

    /**
     * Loads the library on first use, then fetches without TS parsing and, only if that gives
     * null, once more with it.
     */
    private static ScriptResult loadScript(String url, boolean forceReload) {
        loadNativeLibrary();
        if (!libraryLoaded) {
            return null;
        }

        ScriptResult result = fetchScript(url, forceReload, false);
        if (result == null) {
            result = fetchScript(url, forceReload, true);
        }

        return result;
    }

    /**
     * A failed load leaves libraryLoaded false, so the next loadScript tries again.
     */
    private static void loadNativeLibrary() {
        if (libraryLoaded) {
            return;
        }

        try {
            System.loadLibrary("site");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    private static native void nativeCloseState(long stateHandle);

    private static native long nativeDoString(String url, boolean enableTsParsing);

    private static native String[][] nativeGetBackupUrls(long stateHandle);

    private static native int[] nativeGetBytes(long stateHandle);

    private static native String nativeGetErrorMessage();

    private static native String[] nativeGetHeaders(long stateHandle);

    private static native String nativeGetResult(long stateHandle);

    private static native String nativeGetSegmentUrl(long stateHandle, int index);

    private static native String nativeGetSuffix(long stateHandle);

    private static native String[] nativeGetUrls(long stateHandle, boolean forceReload,
                                                 boolean allowFallback, boolean preferHttps);

    /**
     * A second call sees a zero handle and closes nothing, so one release never posts two closes.
     */
    public static void releaseResult(ScriptResult result) {
        if (result == null) {
            return;
        }

        synchronized (result) {
            // If a segment lookup is using the state, the close is left to loadSegmentUrl.
            if (!result.busy && result.nativeHandle != 0) {
                TaskRunner.execute("script", new CloseStateTask(result.nativeHandle));
            }

            // Zeroed even when busy, which is how loadSegmentUrl learns that it must close the
            // state itself.
            result.nativeHandle = 0;
        }
    }
}
