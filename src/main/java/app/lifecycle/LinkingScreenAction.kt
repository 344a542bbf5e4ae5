package app.lifecycle

import co.gartelor.link.api.InAppScreenType

/**
 * Called when the linking screen is presented.
 */
internal suspend fun LinkController.onLinkingScreenPresented() {
    // The returned Result is ignored, so a callback failure is not reported here.
    notifyScreenPresented(InAppScreenType.LINKING)
}
