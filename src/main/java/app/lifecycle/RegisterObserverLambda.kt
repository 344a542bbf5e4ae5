package app.lifecycle

import androidx.lifecycle.ProcessLifecycleOwner
import co.gartelor.link.core.manager.SdkLifecycleObserver

/**
 * Adds the observer to `ProcessLifecycleOwner`, registers its
 * `ComponentCallbacks` with the application context and marks the
 * callbacks as registered.
 */
internal class RegisterObserverLambda(private val observer: SdkLifecycleObserver) {
    suspend operator fun invoke() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        observer.context.applicationContext.registerComponentCallbacks(observer.componentCallbacks)
        // Set last, so it is true only after both registrations succeed; UnregisterObserverLambda
        // checks it before undoing them.
        observer.callbacksRegistered = true
    }
}
