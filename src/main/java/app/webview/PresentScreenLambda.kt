package app.webview

import android.app.Activity
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import kotlinx.coroutines.suspendCancellableCoroutine

// Presents one in-app screen and waits for its outcome.
internal suspend fun presentScreen(
    presenter: InAppScreenPresenter,
    activity: Activity,
    type: InAppScreenType,
    url: String,
    headers: Map<String, String>,
    onSync: () -> Unit,
): InAppScreenResult {
    // Only load URLs we trust, over HTTPS:
    if (!TrustedUrls.isTrustedHttpsUrl(url)) {
        // Rejected before any screen or handle is created, so there is nothing to release.
        return InAppScreenResult.Failed("URL not allowed: $url")
    }

    // Suspends until the screen closes with a result:
    return suspendCancellableCoroutine { continuation ->

        // Create the screen:
        val screen = presenter.screenCreator.createScreen(
            activity, type, url, headers, onSync,
            ResumeOnResultCallback(presenter, continuation)
        )
        // The active handle is set before showing, so results delivered while the screen is up find
        // this screen.
        presenter.activeHandle = screen

        // Free on cancellation:
        continuation.invokeOnCancellation(CancelOnErrorCallback(presenter, screen))

        // If a result is already there, close the screen with it.
        // Otherwise, show the screen:
        val pendingResult = presenter.pendingResult
        // A result recorded before this screen existed closes it without showing it. An inactive
        // continuation means the caller was cancelled, so nothing is shown.
        if (pendingResult != null) {
            (screen as InAppScreenDialog).dismissOnMainThread(pendingResult)
        } else if (continuation.isActive) {
            (screen as InAppScreenDialog).showScreen()
        }
    }
}
