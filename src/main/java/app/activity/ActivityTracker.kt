/*
 * Tracks the Activity that was most recently started or resumed, through a single
 * lifecycle-callbacks object that register attaches to the Application and unregister detaches.
 * currentActivity prefers an Activity given as context and only falls back to that tracked
 * reference. Lifecycle callbacks write the reference on the main thread while other threads may
 * read it, so the fields are volatile.
 */
package app.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.debug
import java.lang.ref.WeakReference

/**
 * Knows the Activity an in-app screen can be shown over: the one the host passes as the context,
 * otherwise the current foreground Activity, tracked through [Application.ActivityLifecycleCallbacks]
 * registered on the application context. Activities are held weakly.
 */
internal class ActivityTracker(private val logger: GartelorLogger) {

    @Volatile
    private var application: Application? = null

    @Volatile
    private var foreground: WeakReference<Activity>? = null

    /**
     * One shared instance, so unregister removes exactly the callbacks that register added.
     */
    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        // An Activity counts as foreground from onStart on, not only once resumed.
        override fun onActivityStarted(activity: Activity) {
            foreground = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            foreground = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {}

        // Example: when A opens B, B's onStart runs before A's onStop, so clear(A) finds B tracked
        // and keeps it.
        override fun onActivityStopped(activity: Activity) {
            clear(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            clear(activity)
        }
    }

    private fun clear(activity: Activity) {
        // Only the tracked Activity is forgotten; another one may already have come to the front.
        if (foreground?.get() === activity) foreground = null
    }

    fun register(context: Context) {
        val app = context.applicationContext as? Application
        if (app == null) {
            logger.debug(TAG, "No Application context - only an Activity passed as context can host screens")
            return
        }
        // Registering the same Application again returns here; registering twice would deliver
        // every callback twice.
        if (application === app) return
        app.registerActivityLifecycleCallbacks(callbacks)
        application = app
    }

    /** The host's Activity when [context] is one, else the current foreground Activity, or null. */
    fun currentActivity(context: Context): Activity? =
        context as? Activity ?: foreground?.get()

    /**
     * Clearing foreground too means currentActivity only returns an Activity passed as context
     * until register runs again.
     */
    fun unregister() {
        application?.unregisterActivityLifecycleCallbacks(callbacks)
        application = null
        foreground = null
    }

    private companion object {
        const val TAG = "GartelorLink.WebView"
    }
}
