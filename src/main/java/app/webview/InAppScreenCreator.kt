/*
 * Factory for in-app screens, declared as a fun interface so a lambda can serve as one. It takes
 * the host activity, the screen type, the URL with its request headers, and the two callbacks.
 */
package app.webview

import android.app.Activity
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType

/**
 * Creates an in-app screen; onSync is the page's sync request, onResult gets the outcome once the
 * screen has closed.
 */
fun interface InAppScreenCreator {
    fun createScreen(
        activity: Activity,
        screenType: InAppScreenType,
        url: String,
        headers: Map<String, String>,
        onSync: () -> Unit,
        onResult: (InAppScreenResult) -> Unit,
    ): InAppScreen
}
