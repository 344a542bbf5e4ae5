package app.lifecycle

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.InAppScreenType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Notifies the host app that the in-app screen of the given type was presented.
 *
 * @param screenType The type of the presented screen.
 * @return The result of the onScreenPresented callback.
 */
internal suspend fun LinkController.notifyScreenPresented(screenType: InAppScreenType): Result<Unit> =
    withContext(Dispatchers.Main) {
        // The host callback runs on the main dispatcher, and its Result is returned to the
        // caller's context.
        GartelorLink.invokeOnScreenPresented(screenType)
    }
