/*
 * Handles the stopped lifecycle event: unless the SDK is Disabled, it records a stopped session
 * change, flushes tracking with reason "timer" and stops periodic tracking. Unlike the background
 * action, it does not stop polling.
 */
package app.lifecycle

import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.verbose

internal class StoppedAction(private val linkManager: LinkController) {
    suspend fun run(orientation: String?) {
        // Disabled check
        if (linkManager.status is Status.Disabled) {
            debug(linkManager.logger, "GartelorLink.Lifecycle", "Stopped skipped - SDK disabled")
            return
        }

        linkManager.trackSessionChange("stopped", orientation)
        verbose(linkManager.tracker.logger, "GartelorLink.Tracking", "Flush requested")
        linkManager.tracker.flush("timer")
        linkManager.tracker.stopPeriodic()
    }
}
