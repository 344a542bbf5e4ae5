/*
 * Lets the controller's web-view status sync be passed around and called like a suspend function.
 */
package app.lifecycle

/**
 * Runs [LinkController.syncStatusDuringWebView].
 */
internal class SyncStatusLambda(private val owner: LinkController) {
    suspend operator fun invoke() {
        // Suspends until the sync finishes; exceptions reach the caller.
        owner.syncStatusDuringWebView()
    }
}
