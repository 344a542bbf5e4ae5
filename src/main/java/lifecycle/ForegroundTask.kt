/*
 * A suspending callback that can be written as a lambda, since it is a fun interface.
 */
package lifecycle

/**
 * Work run when the app moves to the foreground, given the orientation ("landscape" or "portrait").
 */
fun interface ForegroundTask {
    suspend fun execute(orientation: String)
}
