package app.lifecycle

import co.gartelor.link.api.warning

/**
 * Logs a warning for a link availability status that is not recognised.
 * Such a status is treated as NotAvailable.
 */
internal fun LinkController.logUnsupportedStatus() {
    // Only logs; this function does not change any status.
    logger.warning(
        "GartelorLink.Linking",
        "Unknown link availability status received; treating as NotAvailable"
    )
}
