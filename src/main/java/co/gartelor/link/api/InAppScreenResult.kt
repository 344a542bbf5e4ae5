/*
 * Outcome of an in-app screen: completed, cancelled, or failed with a reason.
 */
package co.gartelor.link.api

sealed class InAppScreenResult {
    data object Completed : InAppScreenResult()

    data object Cancelled : InAppScreenResult()

    data class Failed(
        val reason: String
    ) : InAppScreenResult()
}
