/*
 * Minimal handle on a shown screen: finish closes it with an in-app screen result.
 */
package app.webview

import co.gartelor.link.api.InAppScreenResult

/**
 * A shown in-app screen, as the presenter and the controller hold it: closing it with a result
 * reports that result once.
 */
interface InAppScreen {
    fun finish(result: InAppScreenResult)
}
