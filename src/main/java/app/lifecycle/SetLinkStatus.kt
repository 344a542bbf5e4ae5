package app.lifecycle

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Status
import kotlinx.coroutines.flow.update

/**
 * Updates the link status and handles side effects.
 *
 * This method:
 * 1. Updates the status flow
 * 2. Returns early when the status did not change
 * 3. Notifies the status callback
 * 4. Notifies the linkCompleted callback on a fresh transition to Linked
 *
 * @param status The new link status to set.
 * @param notifyLinked If true, handle a fresh transition to Linked.
 * @return `true` if a fresh transition to Linked was handled, `false` otherwise.
 */
internal suspend fun LinkController.setLinkStatus(status: Status, notifyLinked: Boolean): Boolean = withStatusLock {
    // The old value is read before the update, so the change check and the fresh-Linked test
    // compare against it.
    val currentState = statusFlow.value
    statusFlow.update { status }

    // Setting the same status again still writes the flow but fires no callbacks.
    if (currentState == status) {
        return@withStatusLock false
    }

    GartelorLink.invokeOnStatusChanged(status)

    val justLinked = notifyLinked &&
        currentState !is Status.Linked &&
        status is Status.Linked

    if (justLinked) {
        GartelorLink.invokeOnLinkCompleted((status as Status.Linked).linkedAt)
    }

    justLinked
}
