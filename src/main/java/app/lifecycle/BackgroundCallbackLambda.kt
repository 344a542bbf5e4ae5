package app.lifecycle

import co.gartelor.link.api.error
import co.gartelor.link.core.manager.SdkLifecycleObserver

/**
 * Runs the observer's background callback for [name].
 * Same wrapping as [ForegroundCallbackLambda].
 */
internal class BackgroundCallbackLambda(
    private val observer: SdkLifecycleObserver,
    private val name: String
) {

    suspend operator fun invoke() {
        // A failing background callback is only logged; the caller proceeds as if it succeeded.
        runCatching { observer.background(name) }
            .onFailure { observer.logger.error("GartelorLink.Lifecycle", "Error in onBackground callback: $it") }
    }
}
