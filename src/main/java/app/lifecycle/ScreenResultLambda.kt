package app.lifecycle

import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import link.tracking.LinkMessage

/**
 * Handles the [InAppScreenResult] of an in-app screen.
 *
 * First enqueues [request] with the tracker inside a
 * [withContext(NonCancellable)][withContext] block, so a cancellation
 * cannot drop it, and sets the [done] flag. Then passes the result to
 * [LinkController.logScreenResult] and runs
 * [LinkController.refreshStatusAfterScreen] for the screen type.
 */
internal class ScreenResultLambda(
    private val owner: LinkController,
    private val screenType: InAppScreenType,
    private val request: LinkMessage,
    private val done: Ref.BooleanRef
) {

    suspend operator fun invoke(result: InAppScreenResult) {
        // The enqueue and flag update finish even if this coroutine is cancelled; the logging and
        // refresh below can still be cancelled.
        withContext(NonCancellable) {
            owner.tracker.enqueue(request.eventName, request.toJson())
            // Set only after enqueue returns; if enqueue throws, it stays false.
            done.element = true
        }
        owner.logScreenResult(screenType, result)
        owner.refreshStatusAfterScreen(screenType)
    }
}
