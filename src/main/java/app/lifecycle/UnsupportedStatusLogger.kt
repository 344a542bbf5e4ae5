package app.lifecycle

import co.gartelor.link.api.warning

/**
 * Logs the "unknown link status" warning through the manager's logger.
 */
internal class UnsupportedStatusLogger(private val manager: LinkController) : () -> Unit {
    /**
     * As a () -> Unit, it fits LinkStatusMapper's onUnknownStatus parameter.
     */
    override fun invoke() = warning(
        manager.logger,
        "GartelorLink.Linking",
        "Unknown link availability status received; treating as NotAvailable"
    )
}
