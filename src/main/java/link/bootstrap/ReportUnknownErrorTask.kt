package link.bootstrap

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError

/**
 * Reports an UnknownError to the host through GartelorLink.invokeOnError.
 */
internal suspend fun reportUnknownErrorTask() {
    GartelorLink.invokeOnError(GartelorLinkError.UnknownError())
}
