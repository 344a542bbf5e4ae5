/*
 * Registers the controller's observer on the process-wide lifecycle.
 */
package app.lifecycle

import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun observeLifecycleTask(manager: LinkController) {
    val lifecycleObserver = manager.observer
    // Lifecycle.addObserver must run on the main thread, so registration switches to
    // Dispatchers.Main.
    withContext(Dispatchers.Main) {
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }
}
