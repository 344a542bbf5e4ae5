/*
 * A suspending hook, given as a lambda since it is a fun interface.
 */
package lifecycle

/**
 * Work run when the orientation flips between "landscape" and "portrait", given the new one.
 */
fun interface OrientationTask {
    suspend fun execute(orientation: String)
}
