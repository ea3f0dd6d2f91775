/*
 * Holds the single Application that the rest of the code reaches through application(), and
 * registers an ActivityTracker on it to follow the activity lifecycle. The tracker keeps counts of
 * created and started activities and a weak reference to the last resumed one. It forwards each
 * event first to its plain callbacks and then to ActivityListener objects, passing each count
 * change as previous and current values. attachApplication must run on the main thread before
 * application() or anything built on it, and attaching a different Application moves the tracker
 * over and resets it. The process name, a main-process flag and a main-looper Handler are computed
 * lazily.
 */
package app.context2

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.MainThread
import androidx.core.os.TraceCompat
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Provider: ActivityLifecycle, and more...
 */
object AppContext {

    /**
     * One tracker instance lives for the whole process; it is re-registered, not recreated, when
     * the Application changes.
     */
    private val activityCallbacks = ActivityTracker()

    private lateinit var _application: Application

    /**
     * Throws IllegalStateException until attachApplication has stored an Application.
     */
    @JvmStatic
    fun application(): Application =
        if (::_application.isInitialized) _application
        else throw IllegalStateException("Please call attachApplication first")

    @JvmStatic
    @MainThread
    fun attachApplication(app: Application) {
        // A repeated call with the same instance does nothing, so the tracker is never registered
        // twice on one Application.
        if (!::_application.isInitialized) {
            app.registerActivityLifecycleCallbacks(activityCallbacks)
            this._application = app

        } else if (this._application !== app) {
            // 换了个Application
            this._application.unregisterActivityLifecycleCallbacks(activityCallbacks)
            // Drops counts, the current activity and every registered callback and listener, so
            // after the switch counts start again at 0 and registrations must be made again.
            activityCallbacks.reset()
            Log.w("AppContext", "re-attach application! " +
                    "replace `${_application}` " +
                    "to `${app}`")

            app.registerActivityLifecycleCallbacks(activityCallbacks)
            this._application = app
        }
    }

    /**
     * The created, destroyed, started and stopped handlers change their counter before forwarding,
     * so receivers already see the new count.
     */
    class ActivityTracker: Application.ActivityLifecycleCallbacks {

        // Activities started and not yet stopped
        private var startedCount: Int = 0

        // Activities created and not yet destroyed
        private var createdCount: Int = 0

        /*** Set from [onActivityResumed] */
        @JvmField
        var currentActivity: WeakReference<Activity>? = null

        /**
         * Both lists are CopyOnWriteArrayList, so a receiver that adds or removes entries during
         * dispatch does not disturb the loop in progress.
         */
        private val callbacks = CopyOnWriteArrayList<Application.ActivityLifecycleCallbacks>()

        private val activityListeners = CopyOnWriteArrayList<ActivityListener>()

        fun reset() {
            createdCount = 0
            startedCount = 0
            currentActivity = null
            callbacks.clear()
            activityListeners.clear()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            try {
                TraceCompat.beginSection("ALC onActivityCreated")
                // Example: the first activity created moves createdCount from 0 to 1, and each
                // listener gets onCreatedCountChanged(activity, 0, 1).
                val previousCreatedCount = createdCount
                createdCount++
                for (callback in callbacks) {
                    callback.onActivityCreated(activity, savedInstanceState)
                }
                for (listener in activityListeners) {
                    listener.onCreated(activity)
                    listener.onCreatedCountChanged(activity, previousCreatedCount, createdCount)
                }
            } finally {
                // Runs in finally, so it always pairs with TraceCompat.beginSection even if a callback throws.
                TraceCompat.endSection()
            }
        }

        /**
         * Unlike the other handlers, this one opens no trace section.
         */
        override fun onActivityDestroyed(activity: Activity) {
            val previousCreatedCount = createdCount
            createdCount--
            for (callback in callbacks) {
                callback.onActivityDestroyed(activity)
            }
            for (listener in activityListeners) {
                listener.onDestroyed(activity)
                listener.onCreatedCountChanged(activity, previousCreatedCount, createdCount)
            }

            val currentActivityWeak = currentActivity
            // Only a reference held for this very activity is cleared; currentActivity stays a
            // non-null WeakReference whose get() then returns null, so readers must check get().
            if (currentActivityWeak != null && activity === currentActivityWeak.get()) {
                currentActivityWeak.clear()
            }
        }

        override fun onActivityPaused(activity: Activity) {
            try {
                TraceCompat.beginSection("ALC onActivityPaused")
                for (callback in callbacks) {
                    callback.onActivityPaused(activity)
                }
                for (listener in activityListeners) {
                    listener.onPaused(activity)
                }
            } finally {
                TraceCompat.endSection()
            }
        }

        override fun onActivityResumed(activity: Activity) {
            // Set before forwarding, so callbacks and listeners already find this activity in
            // currentActivity.
            currentActivity = WeakReference(activity)

            try {
                TraceCompat.beginSection("ALC onActivityResumed")
                for (callback in callbacks) {
                    callback.onActivityResumed(activity)
                }
                for (listener in activityListeners) {
                    listener.onResumed(activity)
                }
            } finally {
                TraceCompat.endSection()
            }
        }

        /**
         * Forwarded only to callbacks; ActivityListener has no method for this event.
         */
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            try {
                TraceCompat.beginSection("ALC onActivitySaveInstanceState")
                for (callback in callbacks) {
                    callback.onActivitySaveInstanceState(activity, outState)
                }
            } finally {
                TraceCompat.endSection()
            }
        }

        override fun onActivityStarted(activity: Activity) {
            // Example: with one started activity, a second start reports
            // onStartedCountChanged(activity, 1, 2) and the matching stop reports (2, 1); a count
            // of 0 means no activity sits between start and stop.
            val previousStartedCount = startedCount
            startedCount++
            try {
                TraceCompat.beginSection("ALC onActivityStarted")
                for (callback in callbacks) {
                    callback.onActivityStarted(activity)
                }
                for (listener in activityListeners) {
                    listener.onStarted(activity)
                    listener.onStartedCountChanged(activity, previousStartedCount, startedCount)
                }
            } finally {
                TraceCompat.endSection()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            val previousStartedCount = startedCount
            startedCount--
            try {
                TraceCompat.beginSection("ALC onActivityStopped")
                for (callback in callbacks) {
                    callback.onActivityStopped(activity)
                }
                for (listener in activityListeners) {
                    listener.onStopped(activity)
                    listener.onStartedCountChanged(activity, previousStartedCount, startedCount)
                }
            } finally {
                TraceCompat.endSection()
            }
        }
    }

    /**
     * Every method is an empty default, so a subclass overrides only the events it needs.
     */
    open class ActivityListener {
        open fun onCreated(activity: Activity) {}
        open fun onResumed(activity: Activity) {}
        open fun onPaused(activity: Activity) {}
        /*** Not the same as onStopped() */
        open fun onDestroyed(activity: Activity) {}

        open fun onStarted(activity: Activity) {}
        open fun onStopped(activity: Activity) {}

        /**
         * Receives the created count before and after the change, which differ by exactly one.
         */
        open fun onCreatedCountChanged(activity: Activity, previousCount: Int, currentCount: Int) {}
        open fun onStartedCountChanged(activity: Activity, previousCount: Int, currentCount: Int) {}
    }

    // Process name from /proc/self/cmdline, falling back to the package name
    private fun readProcessNameFromCmdline(): String {
        return kotlin.runCatching {
            File("/proc/self/cmdline").inputStream().use {
                // /proc/self/cmdline holds NUL-terminated arguments, the first being the process
                // name; bytes past what read fills stay 0, so a shorter name always ends at a NUL.
                val readBuffer = ByteArray(2048)
                it.read(readBuffer)
                // If 2048 bytes hold no NUL, indexOf gives -1, the String constructor throws and
                // runCatching falls back to packageName.
                val eosIdx = readBuffer.indexOf(0)

                String(readBuffer, 0, eosIdx, Charsets.UTF_8)
            }
        }.getOrElse {
            // packageName goes through application(), so this fallback throws if attachApplication
            // has not run.
            packageName
        }
    }

    /**
     * Read once on first use, under the default synchronized lazy.
     */
    private val myProcessName: String by lazy {
        readProcessNameFromCmdline()
    }

    /**
     * Created on first access and bound to the main looper, so work posted to it runs on the main
     * thread.
     */
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Android names secondary processes with a colon suffix, such as "app.example:remote", so any
     * ':' marks a non-main process; the NONE mode adds no locking.
     */
    val isMainProcess: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        myProcessName.indexOf(':') == -1
    }
}
