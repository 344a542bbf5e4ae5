/*
 * Handles the app moving to the background: unless the SDK status is Disabled, it stops polling,
 * records a background session change, flushes queued tracking with reason "timer" and then stops
 * periodic tracking.
 */
package app.lifecycle

import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.verbose

internal class BackgroundAction(private val linkManager: LinkController) {
    suspend fun run(orientation: String?) {
        // Disabled check
        if (linkManager.status is Status.Disabled) {
            debug(linkManager.logger, "GartelorLink.Lifecycle", "Background skipped - SDK disabled")
            return
        }

        linkManager.pollManager.stopPolling()
        linkManager.trackSessionChange("background", orientation)
        verbose(linkManager.tracker.logger, "GartelorLink.Tracking", "Flush requested")
        linkManager.tracker.flush("timer")
        linkManager.tracker.stopPeriodic()
    }
}
