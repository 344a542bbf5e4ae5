/*
 * Records a foreground session change with the given orientation unless the SDK status is
 * Disabled.
 */
package app.lifecycle

import co.gartelor.link.api.Status

internal class ForegroundAction(private val linkManager: LinkController) {
    suspend fun run(orientation: String?) {
        if (linkManager.status !is Status.Disabled) {
            linkManager.trackSessionChange("foreground", orientation)
        }
    }
}
