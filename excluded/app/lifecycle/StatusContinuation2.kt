package app.lifecycle

import co.gartelor.link.api.Status
import kotlin.coroutines.cancellation.CancellationException

/**
 * Fetches the current link status and applies it.
 *
 * @return The fetched status, or a failure if fetching or applying it failed.
 */
internal suspend fun LinkController.refreshStatus(): Result<Status> = runCatching {
    val status = fetchStatus()
    // notifyLinked is false, so a refresh never fires linkCompleted.
    setLinkStatus(status, notifyLinked = false)
    status
}.onFailure { if (it is CancellationException) throw it }
