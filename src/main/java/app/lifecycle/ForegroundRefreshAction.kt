/*
 * Restores SDK work when the app returns to the foreground, then chooses how to re-check link
 * status. Unless the SDK is Disabled, it syncs opt-out, resumes polling only when linked with the
 * stored flag on, restarts periodic tracking and records the session change. The status check is
 * skipped while an in-app screen is active or syncing is in progress. Otherwise the path depends
 * on whether the system browser was opened.
 */
package app.lifecycle

import android.content.Context
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.info
import http.LinkErrors
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ForegroundRefreshAction(
    private val linkManager: LinkController,
    private val context: Context
) {
    suspend fun refresh(orientation: String?) {
        // Disabled check
        if (linkManager.status is Status.Disabled) {
            debug(linkManager.logger, "GartelorLink.Lifecycle", "Foreground refresh skipped - SDK is disabled")
            return
        }
        linkManager.settings.syncOptOut(context)
        if (linkManager.status is Status.Linked) {
            // Polling resumes only when the stored polling flag is on.
            val pollingEnabled = linkManager.pollManager.readPollingEnabled()
            if (pollingEnabled) linkManager.pollManager.startPolling()
        }
        linkManager.tracker.startPeriodic()
        linkManager.trackSessionChange("foreground", orientation)
        // The screen check wins when both conditions hold, so the logged reason is "in-app screen"
        // even if syncing is also set.
        if (linkManager.screenManager.activeScreenType != null || linkManager.syncing.get()) {
            val reason = if (linkManager.screenManager.activeScreenType != null) "in-app screen" else "initialization"
            debug(linkManager.logger, "GartelorLink.Lifecycle", "Foreground refresh skipped - $reason in progress")
            return
        }
        if (!linkManager.browserOpened) {
            linkManager.refreshStatusLocked()
            return
        }
        // The flag is reset before verifying, so a later foreground without a new browser visit
        // takes the plain refresh path.
        linkManager.browserOpened = false
        info(linkManager.logger, "GartelorLink.Linking", "Foreground after system browser - verifying linked status")
        linkManager.refreshStatusAfterLinking().onFailure { throwable ->
            linkManager.tracker.enqueue("link_failed", buildJsonObject { put("reason", "state_fetch_failed") })
            GartelorLink.invokeOnError(LinkErrors.asLinkError(throwable))
        }
    }
}
