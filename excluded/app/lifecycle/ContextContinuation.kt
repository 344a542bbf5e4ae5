package app.lifecycle

import android.content.Context
import co.gartelor.link.api.GartelorLink
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import http.LinkErrors

/**
 * Handles a URL received via deep link.
 *
 * Keeps the URL as pending, refreshes the status via [refreshStatus] and reports
 * a failed refresh. The pending URL is cleared on the error path.
 *
 * @param context Android context.
 * @param url The received deep link URL.
 */
internal suspend fun LinkController.resumeContext(context: Context, url: String) {
    // The URL is stored before the refresh, so a fresh Linked status defers linkCompleted into
    // pendingLinkedAt.
    withStatusLock {
        deepLinkState.pendingUrl = url
    }
    // This is called outside the lock because setLinkStatus takes the same mutex again.
    refreshStatus().onFailure { error ->
        withStatusLock {
            deepLinkState.pendingUrl = null
        }
        tracker.flushEvent(
            name = "link_failed",
            properties = buildJsonObject { put("reason", "state_fetch_failed") }
        )
        GartelorLink.invokeOnError(LinkErrors.asLinkError(error))
    }
}
