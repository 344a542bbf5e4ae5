package app.lifecycle

import co.gartelor.link.api.GartelorLink

internal class LinkCompletionWaiter(private val linkManager: LinkController) {
    suspend fun await() {
        val url = linkManager.pendingUrl ?: return
        // Cleared before the callback so each pending URL is delivered at most once.
        linkManager.pendingUrl = null
        GartelorLink.invokeOnLinkCompleted(url)
    }
}
