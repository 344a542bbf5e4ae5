package app.lifecycle

import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType

/**
 * Called when the linking screen is dismissed; a missing result counts as Cancelled.
 *
 * @param result The result of the linking screen, or `null`.
 */
internal suspend fun LinkController.handleScreenDismissed(result: InAppScreenResult?) {
    // Dismissal is reported with the raw result, possibly null, before it is mapped to Cancelled.
    notifyScreenDismissed(InAppScreenType.LINKING, result)
    handleLinkingResult(result ?: InAppScreenResult.Cancelled)
}
