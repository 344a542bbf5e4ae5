package app.lifecycle

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.InAppScreenResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import http.LinkErrors

/**
 * Logs the screen result and refreshes the status.
 *
 * If the refresh fails, a "link_failed" event is sent for a Completed result,
 * and the error is reported via the onError callback.
 *
 * @param result The result of the linking screen.
 */
internal suspend fun LinkController.refreshAfterScreenResult(result: InAppScreenResult) {
    logScreenResult(result)
    // A successful refresh returns here; only a failure goes on to reporting.
    val error = refreshStatus().exceptionOrNull() ?: return

    // Other results still report the error via onError but send no link_failed event.
    if (result is InAppScreenResult.Completed) {
        tracker.flushEvent(
            name = "link_failed",
            properties = buildJsonObject { put("reason", "state_fetch_failed") }
        )
    }
    GartelorLink.invokeOnError(
        LinkErrors.asLinkError(error)
    )
}
