/*
 * Binds a controller and a screen type into a suspend callable object, so the dismissal waits
 * until it is invoked.
 */
package app.lifecycle

import co.gartelor.link.api.InAppScreenType

/**
 * Runs [LinkController.dismissScreen] for [screenType].
 */
internal class ScreenTypeLambda(
    private val owner: LinkController,
    private val screenType: InAppScreenType
) {
    suspend operator fun invoke() {
        owner.dismissScreen(screenType)
    }
}
