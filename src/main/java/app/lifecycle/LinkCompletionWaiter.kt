package app.lifecycle

import co.gartelor.link.api.GartelorLink

internal class LinkCompletionWaiter(private val linkManager: LinkController) {
    suspend fun await() {
        val linkedAt = linkManager.pendingLinkedAt ?: return
        // Cleared before the callback so each pending link time is delivered at most once.
        linkManager.pendingLinkedAt = null
        GartelorLink.invokeOnLinkCompleted(linkedAt)
    }
}
