package app.webview

import co.gartelor.link.api.InAppScreenResult
import kotlin.jvm.internal.Ref

// Closes the currently-active screen scope and frees the gate for the next one:
// - Clears the screen-scoped values
// - Unlocks the mutex
// - Hands the result to the callback if requested
internal suspend fun releaseMutex(
    presenter: InAppScreenPresenter,
    shouldNotify: Ref.BooleanRef,
    callback: suspend (InAppScreenResult?) -> Unit,
    resultRef: Ref.ObjectRef<InAppScreenResult?>
) {
    // Screen-scoped state is cleared before unlocking, so the next holder never sees this screen's
    // handle or result.
    presenter.activeScreenType = null
    presenter.activeHandle = null
    presenter.pendingResult = null

    presenter.presentLock.unlock()

    // The callback runs after unlock, so it can start another presentation without waiting on this
    // lock.
    if (shouldNotify.element) {
        callback(resultRef.element)
    }
}
