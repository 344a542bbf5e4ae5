/*
 * Covers starting the link flow in the system browser and through engage. The tests check the URL
 * handed to the browser, the events recorded, and when completion is detected. startedUrl() pops
 * the next started activity, asserts it is ACTION_VIEW, and returns its URI. tracked() accepts an
 * event whether it is still queued or already sent.
 */
package co.gartelor.link

import android.content.Intent
import androidx.lifecycle.Lifecycle
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.PlacementType
import co.gartelor.link.api.Status
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkingTest {
    private lateinit var host: TestHost

    @After fun tearDown() = host.close()

    /** Queued, or already sent to the stand-in (the foreground starts periodic sending). */
    private fun tracked(name: String) = name in host.queued() || host.server.events().any { "\"$name\"" in it }

    private fun startedUrl() = shadowOf(host.app).nextStartedActivity?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.data

    @Test fun systemBrowserLinkIsVerifiedOnReturnToForeground() {
        host = TestHost()
        host.init()
        host.await { !host.client.syncing.get() }
        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Two resolved statuses are expected: one from init and one from the foreground refresh.
        host.await { host.logs.count { "Status resolved" in it } == 2 }
        // Appends parameters the SDK sets plus an unrelated one. The opened URL must carry one
        // fresh value each for click_id, sub2 and account_id while keeping a=1.
        host.client.session.linkingUrl += "&click_id=old&sub2=old&account_id=old&a=1"
        val activity = host.activity()
        host.call { GartelorLink.startLinking(activity, PlacementType.POPUP) }
        val url = startedUrl()!!
        assertNotEquals("old", url.getQueryParameters("click_id").single())
        assertEquals(listOf("popup"), url.getQueryParameters("sub2"))
        assertEquals(listOf("acc-1"), url.getQueryParameters("account_id"))
        assertEquals("1", url.getQueryParameter("a"))
        assertTrue(tracked("link_started") && tracked("link_browser_opened"))

        // Fetching the URL does what the user's browser would, so the server records the visit.
        URL(url.toString()).readText() // the user's browser
        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // Stop then start brings the app back to the foreground, where the pending link is checked
        // and link_completed recorded.
        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        host.await { tracked("link_completed") }
        val linked = host.statuses.last() as Status.Linked
        // Completion is reported exactly once, with the linkedAt of the new Linked status.
        assertEquals(listOf(linked.linkedAt), host.completed)
    }

    @Test fun startLinkingAndEngageOutsideEligible() {
        host = TestHost()
        val activity = host.activity()
        host.init(host.config().copy(integrationKey = "unknown"))
        host.await { host.errors.isNotEmpty() }
        // Both calls run while the SDK is Disabled, and again below while Blocked. Across the
        // failed init and these four calls exactly three errors arrive, in the order asserted.
        host.call { GartelorLink.startLinking(activity); GartelorLink.engage(activity) }
        // Marks the device blocked with reason fraud, so the next init resolves to Blocked.
        host.server.block(GAID, "fraud")
        host.init()
        assertTrue(host.statuses.last() is Status.Blocked)
        host.call { GartelorLink.startLinking(activity); GartelorLink.engage(activity) }
        assertEquals(
            listOf(GartelorLinkError.SdkDisabled::class, GartelorLinkError.SdkDisabled::class, GartelorLinkError.InvalidState::class),
            host.errors.map { it::class },
        )
        // In neither state was a browser or a screen opened.
        assertNull(startedUrl())
        assertTrue(host.presented.isEmpty())
    }

    @Test fun engageLinksWhenEligibleAndOpensRewardHubWhenLinked() {
        host = TestHost()
        host.init()
        val activity = host.activity()
        host.call { GartelorLink.engage(activity) }
        // While Eligible, engage starts browser linking tagged sub2=reward_hub.
        assertEquals("reward_hub", startedUrl()!!.getQueryParameter("sub2"))
        host.server.completeLink(GAID)
        host.await { !host.client.syncing.get() }
        // Refreshes status directly, so the client sees Linked without a lifecycle event.
        host.call { host.client.refreshStatusLocked() }
        // Once linked, engage presents the reward hub and suspends while it is open. It runs on IO
        // and is ended by finishing the active handle with Cancelled.
        val engage = CoroutineScope(Dispatchers.IO).launch { GartelorLink.engage(activity) }
        host.await { host.client.screenManager.activeHandle != null }
        assertEquals(listOf(InAppScreenType.REWARD_HUB), host.presented)
        host.client.screenManager.activeHandle!!.finish(InAppScreenResult.Cancelled)
        host.await { engage.isCompleted }
    }
}
