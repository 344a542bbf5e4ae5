package app.lifecycle

/**
 * Runs [LinkController.syncStatusDuringWebView].
 */
internal class StartLambda(private val owner: LinkController) {
    suspend operator fun invoke() {
        // Suspends until the sync finishes; exceptions reach the caller.
        owner.syncStatusDuringWebView()
    }
}
