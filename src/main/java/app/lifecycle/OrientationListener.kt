package app.lifecycle

import android.content.ComponentCallbacks
import android.content.res.Configuration
import co.gartelor.link.api.debug
import co.gartelor.link.core.manager.SdkLifecycleObserver
import kotlinx.coroutines.launch

/**
 * Observes device configuration changes. When the orientation switches
 * between `portrait` and `landscape`, stores the new value on the observer,
 * logs it and passes it to the observer's orientation task.
 */
internal class OrientationListener(private val observer: SdkLifecycleObserver) : ComponentCallbacks {

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Any non-landscape value, including ORIENTATION_UNDEFINED, counts as portrait.
        val newOrientation = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }

        // Other configuration changes leave the value equal, so nothing is stored or sent.
        if (newOrientation != observer.orientation) {
            observer.orientation = newOrientation
            observer.logger.debug("GartelorLink.Lifecycle", "Orientation changed to $newOrientation")
            // The send runs on the observer's scope, so this callback returns without waiting for
            // it.
            observer.scope.launch {
                observer.orientationTask.execute(newOrientation)
            }
        }
    }

    override fun onLowMemory() {
        // No action needed
    }
}
