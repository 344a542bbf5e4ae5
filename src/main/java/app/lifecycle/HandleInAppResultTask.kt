/*
 * Suspending task forwarding an in-app screen's type and result to the controller's dismissal
 * handler.
 */
package app.lifecycle

import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType

internal suspend fun handleInAppResultTask(
    manager: LinkController,
    screenType: InAppScreenType,
    result: InAppScreenResult
) {
    manager.handleScreenDismissed(screenType, result)
}
