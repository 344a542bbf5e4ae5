package app.lifecycle

import co.gartelor.link.api.error
import co.gartelor.link.core.manager.SdkLifecycleObserver

/**
 * Runs the observer's foreground callback for [name]. The call is wrapped
 * in `runCatching`, so a failing callback is logged at error level under
 * the `GartelorLink.Lifecycle` tag instead of being thrown.
 */
internal class ForegroundCallbackLambda(
    private val observer: SdkLifecycleObserver,
    private val name: String
) {

    suspend operator fun invoke() {
        // The callback's exception is logged and never rethrown, so the caller continues even when
        // the foreground callback fails.
        runCatching { observer.foreground(name) }
            .onFailure { observer.logger.error("GartelorLink.Lifecycle", "Error in onForeground callback: $it") }
    }
}
