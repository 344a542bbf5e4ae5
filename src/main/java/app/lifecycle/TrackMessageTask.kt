/*
 * Suspends until the tracker takes the event; the payload is the message's toJson, that is, its
 * toJsonPayload.
 */
package app.lifecycle

import link.tracking.LinkMessage

internal suspend fun trackMessageTask(manager: LinkController, message: LinkMessage) {
    // Enqueues the message on the manager's tracker under its name.
    manager.tracker.enqueue(
        eventType = message.name,
        payload = message.toJson()
    )
}
