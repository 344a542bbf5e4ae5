/*
 * Ties app lifecycle events to coroutine tasks: onStart launches the foreground task and registers
 * configuration callbacks on the application context if they are not already registered; onStop
 * cancels that job and launches the background task; onDestroy flushes queued events and
 * unregisters the callbacks. Orientation is reduced to "landscape" or "portrait" throughout, and
 * the shared orientation field lets the callback launch the orientation task only when that value
 * changes.
 */
package co.gartelor.link.core.manager

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.debug

import lifecycle.BackgroundTask
import lifecycle.ForegroundTask
import lifecycle.OrientationTask
import lifecycle.QueuedEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SdkLifecycleObserver(
    internal val context: Context,
    internal val scope: CoroutineScope,
    private val foregroundTask: ForegroundTask,
    private val backgroundTask: BackgroundTask,
    private val queuedEvents: QueuedEvent,
    internal val orientationTask: OrientationTask,
    internal val logger: GartelorLogger
) : DefaultLifecycleObserver {

    /**
     * Holds the job from the latest onStart so that onStop can cancel it.
     */
    @Volatile
    private var lifecycleJob: Job? = null

    /**
     * Stops repeated onStart calls from registering componentCallbacks twice; it is set inside the
     * onStart coroutine and cleared in onDestroy.
     */
    @Volatile
    internal var callbacksRegistered = false

    /**
     * Starts from the configuration at construction; any value other than ORIENTATION_LANDSCAPE,
     * including undefined, maps to portrait.
     */
    @Volatile
    internal var orientation: String =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }

    internal val componentCallbacks = object : ComponentCallbacks2 {
        override fun onConfigurationChanged(newConfig: Configuration) {
            val newOrientation = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                "landscape"
            } else {
                "portrait"
            }

            // Configuration changes also fire for other reasons, such as a locale change, so a
            // change from portrait to portrait does nothing, while portrait to landscape launches
            // one orientation task.
            if (newOrientation != orientation) {
                orientation = newOrientation
                scope.launch {
                    orientationTask.execute(newOrientation)
                }
            }
        }

        // ComponentCallbacks2 requires these memory callbacks; they do nothing here.
        override fun onLowMemory() {}
        override fun onTrimMemory(level: Int) {}
    }

    /** The start task, run for the given orientation. */
    internal suspend fun foreground(orientation: String) = foregroundTask.execute(orientation)

    /** The stop task, run for the given orientation. */
    internal suspend fun background(orientation: String) = backgroundTask.execute(orientation)

    override fun onStart(owner: LifecycleOwner) {
        val currentOrientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }

        debug(logger,
                "GartelorLink.Lifecycle", "App moved to foreground (orientation=$currentOrientation)")

        lifecycleJob = scope.launch {
            // Listen for orientation changes while the app is in the foreground
            if (!callbacksRegistered) {
                context.applicationContext.registerComponentCallbacks(componentCallbacks)
                callbacksRegistered = true
            }
            // Uses the orientation captured when onStart ran, not the value at the moment the
            // coroutine executes.
            foregroundTask.execute(currentOrientation)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        val currentOrientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }

        debug(logger,
                "GartelorLink.Lifecycle", "App moved to background (orientation=$currentOrientation)")

        // Cancelling first keeps a still-running start task from overlapping the stop task
        // launched below.
        lifecycleJob?.cancel()
        lifecycleJob = null

        scope.launch {
            backgroundTask.execute(currentOrientation)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        debug(logger,
                "GartelorLink.Lifecycle", "App destroyed")

        // The flush is launched rather than awaited, so onDestroy goes on to unregister callbacks
        // without waiting for it.
        scope.launch {
            queuedEvents.flush()
        }

        if (callbacksRegistered) {
            context.applicationContext.unregisterComponentCallbacks(componentCallbacks)
            callbacksRegistered = false
        }
    }
}
