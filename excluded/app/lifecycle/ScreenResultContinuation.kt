package app.lifecycle

import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.Status

/**
 * Handles the result of the linking screen based on the app mode.
 *
 * - DeferredApp: refreshes the status via [refreshAfterScreenResult]
 * - InstantApp: sets the status based on the result (Completed → Linked, Cancelled → NotLinked)
 *
 * @param result The result of the linking screen.
 */
internal suspend fun LinkController.handleLinkingResult(result: InAppScreenResult) {
    // DeferredApp trusts a fetched status; InstantApp takes the status from the screen result
    // alone.
    when (appMode) {
        AppMode.DeferredApp -> refreshAfterScreenResult(result)

        AppMode.InstantApp -> {
            // linkedAt is not known here, so Linked carries null; other results leave the status
            // unchanged.
            when (result) {
                is InAppScreenResult.Completed -> setLinkStatus(
                    status = Status.Linked(null),
                    notifyLinked = true,
                )

                // Cancelled never fires linkCompleted.
                InAppScreenResult.Cancelled -> setLinkStatus(
                    status = Status.NotLinked,
                    notifyLinked = false,
                )

                else -> Unit
            }
        }
    }
}
