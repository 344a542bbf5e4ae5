package app.lifecycle

import link.tracking.LinkMessage

internal suspend fun fetchLinkRequestTask(manager: LinkController, linkRequest: LinkMessage) {
    // Enqueues the request on the manager's tracker under the message's name.
    manager.tracker.enqueue(
        eventType = linkRequest.name,
        payload = linkRequest.toJson()
    )
}
