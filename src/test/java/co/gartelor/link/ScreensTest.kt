/*
 * Tests the in-app screens the SDK shows as dialogs: reward hub and offer for a linked device, and
 * WebView linking. Each test checks how the screen closes and what is reported. open() starts a
 * suspending SDK call on IO and returns its Job once the latest dialog shows with a WebView; the
 * Job completes when the screen ends. dialog(), closeButton() and page() reach the latest dialog,
 * its close button and its shadow WebView, and states() counts state requests. Hosts built with
 * "webview" present linking as a LINKING screen.
 */
package co.gartelor.link

import android.view.View
import android.webkit.WebResourceError
import app.webview.InAppScreenDialog
import app.webview.JsBridge
import co.gartelor.link.android.R
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.InAppScreenResult.Cancelled
import co.gartelor.link.api.InAppScreenResult.Completed
import co.gartelor.link.api.InAppScreenType.LINKING
import co.gartelor.link.api.InAppScreenType.OFFER
import co.gartelor.link.api.InAppScreenType.REWARD_HUB
import co.gartelor.link.api.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var host: TestHost

    @After fun tearDown() = host.close()

    /** The first init makes the stand-in know the device; after the link a re-init loads Linked. */
    private fun linked() = TestHost().also { host = it }.run {
        init(config("acc-0")); server.completeLink(GAID); init()
        assertTrue(statuses.last() is Status.Linked)
    }

    /** Starts an SDK call that lasts while its screen is open; returns once the screen shows. */
    private fun open(block: suspend () -> Unit): Job {
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        // Waits for a showing dialog that already has its WebView, so page() works as soon as
        // open() returns.
        host.await { dialog()?.run { isShowing && webView != null } == true }
        return job
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as InAppScreenDialog?
    private fun closeButton() = dialog()!!.findViewById<View>(R.id.gartelorLinkCloseButton)!!.performClick()
    private fun page() = shadowOf(dialog()!!.webView)
    private fun states() = host.server.requests().count { "/link-account/state" in it }

    @Test fun rewardHubOpensFromLinkedAndClosesCompleted() {
        linked()
        val activity = host.activity()
        val job = open { GartelorLink.showRewardHub(activity) }
        val url = page().lastLoadedUrl
        // The hub URL carries a numeric offer id, a 36-character click_id, and the account.
        assertTrue(url, Regex("https://partner\\.example/reward-hub\\?offer=\\d+&click_id=[-0-9a-f]{36}&account_id=acc-1").matches(url))
        // The WebView load sends the integration key as a header.
        assertEquals(KEY, page().lastAdditionalHttpHeaders["X-Integration-Key"])
        assertEquals(listOf(REWARD_HUB), host.presented)
        assertTrue("link_reward_hub_opened" in host.queued())
        // Another screen while one is open shows nothing.
        host.call { GartelorLink.showRewardHub(activity); GartelorLink.showOffer(activity) }
        // Still only the first dialog was shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val before = states()
        (page().getJavascriptInterface("GartelorLink") as JsBridge).closeWindow()
        // closeWindow from the page ends the screen as Completed, records link_reward_hub_closed,
        // and triggers a state refresh, so state requests rise.
        host.await { job.isCompleted }
        assertEquals(listOf(REWARD_HUB to Completed), host.dismissed)
        assertTrue("link_reward_hub_closed" in host.queued())
        assertTrue(states() > before)
    }

    @Test fun closeButtonAndBackWithoutHistoryCancel() {
        linked()
        val activity = host.activity()
        var job = open { GartelorLink.showOffer(activity) }
        assertTrue(page().lastLoadedUrl.startsWith("https://partner.example/offers/"))
        // The close button ends the offer screen as Cancelled.
        closeButton()
        host.await { job.isCompleted }
        job = open { GartelorLink.showRewardHub(activity) }
        // With no page history, back cancels instead of navigating.
        dialog()!!.onBackPressed()
        host.await { job.isCompleted }
        assertEquals(listOf(OFFER to Cancelled, REWARD_HUB to Cancelled), host.dismissed)
    }

    @Test fun notLinkedShowsNothingAndNoActivityIsInvalidState() {
        host = TestHost()
        host.init()
        // While not linked, showRewardHub shows nothing and reports no error.
        host.call { GartelorLink.showRewardHub(host.app) }
        assertTrue(host.errors.isEmpty())
        host.server.completeLink(GAID)
        host.init(host.config("acc-2"))
        // Now linked, but host.app is the application, not an activity, so there is nowhere to
        // show a dialog and InvalidState is reported.
        host.call { GartelorLink.showRewardHub(host.app) }
        assertTrue(host.errors.single() is GartelorLinkError.InvalidState)
        assertTrue(host.presented.isEmpty() && ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test fun webviewLinkingCompletesOnCloseWindow() {
        host = TestHost("webview")
        host.init()
        val activity = host.activity()
        val job = open { GartelorLink.startLinking(activity) }
        assertEquals(listOf(LINKING), host.presented)
        // WebView linking loads the partner link page with a session parameter.
        assertTrue(page().lastLoadedUrl.startsWith("https://partner.example/partner/link?session="))
        // The link completes on the server before the page closes, so the close finds Linked and
        // completion is reported once.
        host.server.completeLink(GAID)
        (page().getJavascriptInterface("GartelorLink") as JsBridge).closeWindow()
        host.await { job.isCompleted }
        assertTrue(host.statuses.last() is Status.Linked)
        assertEquals(1, host.completed.size)
    }

    @Test fun webviewLinkingSyncedBeforeCloseCompletesOnce() {
        host = TestHost("webview")
        host.init()
        val activity = host.activity()
        val job = open { GartelorLink.startLinking(activity) }
        host.server.completeLink(GAID)
        val bridge = page().getJavascriptInterface("GartelorLink") as JsBridge
        // syncLink lets the page trigger the status check before closing. The later close must not
        // report completion again: one completion and one link_completed event.
        bridge.syncLink()
        host.await { host.statuses.last() is Status.Linked }
        bridge.closeWindow()
        host.await { job.isCompleted }
        assertEquals(1, host.completed.size)
        assertEquals(1, host.queued().count { it == "link_completed" })
    }

    @Test fun webviewLinkingCancelledOrFailedPageLoad() {
        host = TestHost("webview")
        host.init()
        val activity = host.activity()
        var job = open { GartelorLink.startLinking(activity) }
        // Closing the linking screen counts as cancelled and records link_failed.
        closeButton()
        host.await { job.isCompleted }
        assertEquals(1, host.cancelled.size)
        assertTrue("link_failed" in host.queued())
        job = open { GartelorLink.startLinking(activity) }
        val web = dialog()!!.webView!!
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A main-frame load error ends linking as failed with LinkingError, and the status stays
        // Eligible.
        web.webViewClient.onReceivedError(web, mainFrameRequest(page().lastLoadedUrl), error)
        host.await { job.isCompleted }
        assertTrue(host.failed.single() is GartelorLinkError.LinkingError)
        assertEquals(listOf(Status.Eligible), host.statuses)
    }
}
