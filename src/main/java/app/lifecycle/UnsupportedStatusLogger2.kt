/*
 * Logs a warning on the Linking tag when an unknown link availability status arrives; it changes
 * no state.
 */
package app.lifecycle

import co.gartelor.link.api.warning

internal class UnsupportedStatusLogger2(private val linkManager: LinkController) {
    fun logUnsupportedStatus() {
        warning(
            linkManager.logger,
            "GartelorLink.Linking",
            "Unknown link availability status received; treating as NotAvailable"
        )
    }
}
