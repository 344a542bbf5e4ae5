/*
 * A suspending flush hook, which can be written as a lambda because it is a fun interface.
 */
package lifecycle

/**
 * Sends what is queued; run when the app's process lifecycle is destroyed.
 */
fun interface QueuedEvent {
    suspend fun flush()
}
