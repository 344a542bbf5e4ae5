/*
 * Reports the app's move to the background together with the current screen orientation. The work
 * is launched on the observer's scope, so the callback returns before the orientation is read. The
 * orientation comes from the context's configuration and is passed to background as "landscape" or
 * "portrait".
 */
package app.lifecycle

import android.content.res.Configuration
import co.gartelor.link.api.error
import co.gartelor.link.core.manager.SdkLifecycleObserver
import kotlinx.coroutines.launch

/**
 * Tracks screen orientation at the moment the app goes to background.
 *
 * Errors are logged and do not propagate.
 */
internal fun SdkLifecycleObserver.onStopped() {
    scope.launch {
        // Failures are caught and logged, so this lifecycle callback never throws.
        runCatching {
            // Any value other than landscape, including undefined, is recorded as portrait.
            val orientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                "landscape"
            } else {
                "portrait"
            }

            background(orientation)
        }.onFailure { error ->
            logger.error("GartelorLink.Lifecycle", "Error in onStopped callback: $error")
        }
    }
}
