package app.webview

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.debug
import co.gartelor.link.api.error

/**
 * Web view client for the in-app screen.
 *
 * It tracks the page we are showing, enforces our navigation policy (trusted
 * domains stay in the web view; everything else opens externally), and closes
 * the screen when the page fails to load or the render process is gone.
 */
internal class InAppWebViewClient(
    private val screen: InAppScreenDialog,
) : WebViewClient() {

    // The address of the page currently being displayed.
    private var currentUrl: String? = screen.url

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Recorded on every main-frame start so onReceivedError can tell an error for the page now
        // shown from one for an earlier, superseded load.
        currentUrl = url
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, e: WebResourceError) {
        // Subresource and subframe failures such as images, scripts or iframes never close the
        // screen.
        if (!request.isForMainFrame) return
        val failedUrl = request.url.toString()
        val description = e.description?.toString()
        // A failure is "fatal" unless it is for a page other than the one we are showing,
        // or a cancelled (ERR_ABORTED) load.
        val current = currentUrl
        val fatal = current == null ||
            (failedUrl == current && (description?.contains("ERR_ABORTED", ignoreCase = true) != true))
        debug(
            screen.logger,
            "GartelorLink.WebView",
            "${screen.screenType} main-frame error (code=${e.errorCode}, fatal=$fatal, " +
                "description=$description, url=$failedUrl, current=$currentUrl)"
        )
        if (!fatal) return
        // finish() touches the dialog, so it runs on the main thread whichever thread delivered
        // the error.
        screen.runOnMainThread { failScreen(screen, description) }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        val crashed = detail.didCrash()
        // Returning `true` below keeps the app alive; the screen is closed instead.
        error(
            screen.logger,
            "GartelorLink.WebView",
            "${screen.screenType} render process gone (crashed=$crashed)"
        )
        // The web view is unusable now; tear it down and close the screen.
        screen.destroyWebView()
        // didCrash() is false when the system killed the renderer to reclaim memory, so the
        // reported reason tells the two apart.
        val reason = if (crashed) {
            "WebView render process crashed"
        } else {
            "WebView render process was killed to reclaim memory"
        }
        screen.finish(InAppScreenResult.Failed(reason))
        // Returning true tells WebView the loss was handled. The dead view was destroyed above and
        // must not be used again.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations stay inside the web view whatever their address.
        if (!request.isForMainFrame) return false
        val url = request.url.toString()
        // Anything that isn't a trusted page leaves the app through the system.
        if (TrustedUrls.isTrustedHttpsUrl(url)) return false
        // Returning true cancels the in-view navigation after the address has been handed out.
        screen.openExternal(url)
        return true
    }

    companion object {
        /** Closes the screen with a failure caused by a web-view error. */
        private fun failScreen(screen: InAppScreenDialog, description: String?) {
            screen.finish(InAppScreenResult.Failed(description ?: "WebView error"))
        }
    }
}
