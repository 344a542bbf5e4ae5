package link.bootstrap

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.error
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * Coroutine exception handler installed on the SDK root scope. Logs any uncaught exception and
 * reports [GartelorLinkError.UnknownError] through [GartelorLink] on its init scope.
 */
class SdkExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        error(GartelorLink.logger, "GartelorLink.Lifecycle", "Unhandled exception in SDK scope: $exception")
        // handleException is not a suspend function, so the suspending invokeOnError call is
        // launched on initScope rather than awaited on the scope whose child failed.
        GartelorLink.initScope.launch { GartelorLink.invokeOnError(GartelorLinkError.UnknownError()) }
    }
}
