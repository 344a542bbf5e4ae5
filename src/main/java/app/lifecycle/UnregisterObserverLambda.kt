package app.lifecycle

import androidx.lifecycle.ProcessLifecycleOwner
import co.gartelor.link.core.manager.SdkLifecycleObserver

/**
 * Removes the observer from `ProcessLifecycleOwner` and unregisters its
 * `ComponentCallbacks` from the application context.
 *
 * Idempotent: returns early if [SdkLifecycleObserver.callbacksRegistered]
 * is false, and clears that flag after unregistering, so a follow-up
 * call is a no-op.
 */
internal class UnregisterObserverLambda(private val observer: SdkLifecycleObserver) {
    suspend operator fun invoke() {
        // Skips removal when the callbacks were never registered or were already removed.
        if (!observer.callbacksRegistered) {
            return
        }
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
        observer.context.applicationContext.unregisterComponentCallbacks(observer.componentCallbacks)
        // Cleared only after both removals succeed; if either throws, the flag stays true and a
        // retry repeats both.
        observer.callbacksRegistered = false
    }
}
