/*
 * A suspending callback; as a fun interface it can be written as a lambda.
 */
package lifecycle

/**
 * Work run when the app moves to the background, given the orientation ("landscape" or "portrait").
 */
fun interface BackgroundTask {
    suspend fun execute(orientation: String)
}
