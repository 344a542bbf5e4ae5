package app.lifecycle

import kotlinx.coroutines.sync.withLock

/**
 * Runs [block] while holding the status mutex.
 *
 * @param block The action to run under the lock.
 * @return The value returned by [block].
 */
internal suspend fun <T> LinkController.withStatusLock(block: suspend () -> T): T =
    statusMutex.withLock {
        // A kotlinx Mutex is not reentrant, so block must not call withStatusLock.
        block()
    }
