/*
 * Exercises InAppScreenPresenter and the InAppScreenDialog it shows over a Robolectric activity.
 * The tests check which URLs it loads, how its WebView and chrome clients route links and popups,
 * and how back presses and activity destruction end the screen. Each test opens a screen through
 * open(), which runs presentScreen on an IO coroutine because the call suspends until the screen
 * ends. open() then waits until either a result arrives or the dialog shows. The result field is
 * written from that coroutine and read on the test thread, hence @Volatile.
 */
package co.gartelor.link

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceRequest
import app.webview.InAppScreenDialog
import app.webview.InAppScreenPresenter
import app.webview.TrustedUrls.isTrustedHttpsUrl
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A main-frame request for [url], as WebView hands it to its clients. */
internal fun mainFrameRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class InAppScreenTest {
    private val host = TestHost()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup()
    private val presenter = InAppScreenPresenter(GartelorLogger.noOp)
    @Volatile private var result: InAppScreenResult? = null

    @After fun tearDown() = host.close()

    private fun open(url: String = "https://partner.example/hub"): InAppScreenDialog? {
        // Clearing result first keeps a value left by an earlier screen from satisfying the wait
        // below.
        result = null
        CoroutineScope(Dispatchers.IO).launch {
            result = presenter.presentScreen(activity.get(), InAppScreenType.REWARD_HUB, url, emptyMap(), {}, {}, {}, {})
        }
        // Either outcome ends the wait. A refused URL yields a result with no dialog, while an
        // accepted one leaves presentScreen suspended with the dialog showing, so open() returns
        // null in the first case.
        host.await { result != null || (presenter.activeHandle as InAppScreenDialog?)?.isShowing == true }
        return presenter.activeHandle as InAppScreenDialog?
    }

    private fun started() = shadowOf(host.app).nextStartedActivity?.let { it.action + " " + it.dataString }

    @Test fun onlyTrustedHttpsUrlsLoad() {
        // Plain http is refused before any dialog appears, and presentScreen returns Failed.
        assertEquals(null, open("http://partner.example/hub"))
        assertTrue(result is InAppScreenResult.Failed)
        assertTrue(isTrustedHttpsUrl("https://partner.example/a") && isTrustedHttpsUrl("https://www.partner-alt.example/"))
        // Hosts that only resemble the accepted name are rejected: another domain, a prefix on the
        // label, or the accepted name used as a subdomain of a foreign domain.
        for (url in listOf("https://other.example/", "https://evilpartner.example/", "https://partner.example.evil.com/")) {
            assertFalse(url, isTrustedHttpsUrl(url))
        }
    }

    @Test fun untrustedLinksAndPopupsOpenOutside() {
        val dialog = open()!!
        val web = dialog.webView!!
        // A same-site main-frame link stays in the WebView (false) and starts nothing. A link to
        // another host is taken over (true) and handed out as ACTION_VIEW.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, mainFrameRequest("https://partner.example/next")))
        assertEquals(null, started())
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, mainFrameRequest("https://other.example/page")))
        assertEquals(Intent.ACTION_VIEW + " https://other.example/page", started())
        // A popup opens in a child window, which hands its first navigation outside and goes.
        val transport = web.WebViewTransport()
        // Each call builds its own Message around the same transport, so the accepted call leaves
        // its child WebView in that transport.
        val message = { Message.obtain(Handler(Looper.getMainLooper()), 0, transport) }
        // The third argument is isUserGesture. Without a gesture the popup is refused; with one it
        // is accepted.
        assertFalse(web.webChromeClient!!.onCreateWindow(web, false, false, message()))
        assertTrue(web.webChromeClient!!.onCreateWindow(web, false, true, message()))
        val child = transport.webView!!
        // Even a same-site URL leaves the child window through ACTION_VIEW. The child is then
        // destroyed and no longer listed in extraWebViews.
        assertTrue(child.webViewClient.shouldOverrideUrlLoading(child, mainFrameRequest("https://partner.example/popup")))
        assertEquals(Intent.ACTION_VIEW + " https://partner.example/popup", started())
        assertTrue(shadowOf(child).wasDestroyCalled() && dialog.extraWebViews.isEmpty())
        // The popup does not end the screen: the dialog stays open and no result is set.
        assertTrue(dialog.isShowing && result == null)
    }

    @Test fun backGoesBackThenCancelsAndHostEndCancels() {
        var dialog = open()!!
        val page = shadowOf(dialog.webView)
        // Two history entries let the first back press go back inside the page instead of closing
        // it.
        page.pushEntryToHistory(page.lastLoadedUrl)
        page.pushEntryToHistory("https://partner.example/two")
        dialog.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertTrue(dialog.isShowing)
        // Once that history step is used, the next back press ends the screen as Cancelled.
        dialog.onBackPressed()
        host.await { result != null }
        assertEquals(InAppScreenResult.Cancelled, result)
        dialog = open()!!
        // Destroying the host activity also ends an open screen as Cancelled and dismisses the
        // dialog.
        activity.pause().stop().destroy()
        host.await { result != null }
        assertEquals(InAppScreenResult.Cancelled, result)
        assertFalse(dialog.isShowing)
    }
}
