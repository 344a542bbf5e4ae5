package app.lifecycle

import co.gartelor.link.api.warning

/**
 * Reports the "unknown link status" signal raised by `LinkStatusMapper` for a response whose
 * reason is `unknown_status`. Emits only a warning.
 */
internal class UnsupportedStatusReporter(private val manager: LinkController) : () -> Unit {
    /**
     * Uses the same tag and text as UnsupportedStatusLogger, so both emit identical warnings.
     */
    override fun invoke() {
        warning(
            manager.logger,
            "GartelorLink.Linking",
            "Unknown link availability status received; treating as NotAvailable"
        )
    }
}
