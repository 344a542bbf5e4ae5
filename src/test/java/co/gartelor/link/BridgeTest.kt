/*
 * Robolectric tests that drive the Unity bridge and check what reaches Unity and the event queue.
 * Each test starts with a new host and an empty Unity message log, and tearDown closes the host. A
 * recorded message is an array whose element 1 is the method name and element 2 its JSON payload.
 * sent collects the payloads for one method, and payloads reads the queued events of one type from
 * the events data store.
 */
package co.gartelor.link

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.Status
import co.gartelor.link.bridge.GartelorLinkBridge
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var host: TestHost

    @Before fun setUp() {
        host = TestHost()
        UnityPlayer.messages.clear()
    }

    @After fun tearDown() = host.close()

    /**
     * Locks the message list while filtering, so an append from another thread does not run during
     * the read.
     */
    private fun sent(method: String) = synchronized(UnityPlayer.messages) {
        UnityPlayer.messages.filter { it[1] == method }.map { it[2] }
    }

    private fun initialize() {
        // The config carries only the integration key and the account id. Waiting for the first
        // status change makes each test begin after initialization has reported.
        GartelorLinkBridge.initialize(host.app, """{"integrationKey":"$KEY","accountId":"acc-1"}""")
        host.await { sent("OnStatusChanged").isNotEmpty() }
    }

    /** Payloads of the queued events named [type]. */
    private fun payloads(type: String): List<String> {
        var out = emptyList<String>()
        // The data store flow's first is a suspend call, so it runs inside host.call and the
        // result leaves through out.
        host.call {
            out = GartelorLink.getOrCreateEventsProvider(host.app).getDataStore().data.first().events
                .filter { it.eventType == type }.map { it.payload.toString() }
        }
        return out
    }

    @Test fun initializeStartsUnitySdkAndSendsStatusToUnity() {
        initialize()
        val methods = UnityPlayer.messages.map { it[1] }
        assertTrue(UnityPlayer.messages.all { it[0] == "GartelorLink" })
        // Passes only when a native log exists and comes before the first status change. If the
        // status is missing, indexOf gives -1 and the range 0 until -1 is empty.
        assertTrue(methods.indexOf("OnNativeLog") in 0 until methods.indexOf("OnStatusChanged"))
        assertTrue(sent("OnNativeLog").first().contains("\"level\":\"info\""))
        assertEquals(listOf("""{"status":"eligible"}"""), sent("OnStatusChanged"))
        // The header carries SdkPlatform.UNITY's value, not "android".
        assertEquals("unity", host.server.lastHeaders()["X-Sdk-Platform"])
    }

    @Test fun brokenJsonSendsOneErrorAndStartsNothing() {
        // The JSON has no closing brace and no integration key, so parsing fails.
        GartelorLinkBridge.initialize(host.app, """{"accountId":"acc-1"""")
        Thread.sleep(300) // an init wrongly started would have reached the stand-in by now
        host.await { true }
        // Exactly one error is expected, carrying the parse-failure message, and no status, client
        // or network request may follow.
        assertEquals(
            listOf("""{"code":"invalidConfiguration","message":"Failed to parse initialize request"}"""),
            sent("OnError"),
        )
        assertTrue(sent("OnStatusChanged").isEmpty())
        assertNull(GartelorLink.client)
        assertTrue(host.server.requests().isEmpty())
    }

    @Test fun bridgeCallsReachSdk() {
        initialize()
        GartelorLinkBridge.trackPromoClick("unknown")
        GartelorLinkBridge.trackPromoClick("linked")
        // The bridge's camel-case notificationIds must come out as notification_ids in the queued
        // payload.
        GartelorLinkBridge.trackNotificationsShow("""{"notificationIds":["a","b"]}""")
        host.await { "link_notifications_show" in host.queued() && "link_promo_click" in host.queued() }
        assertEquals(listOf("""{"notification_ids":["a","b"]}"""), payloads("link_notifications_show"))

        // An unrecognised placement still starts linking; the sub2 of the started activity's URL
        // shows that it falls back to popup.
        GartelorLinkBridge.startLinking(host.app, "no_such_placement")
        val app = shadowOf(host.app)
        var intent: android.content.Intent? = null
        host.await { app.nextStartedActivity?.also { intent = it } != null }
        assertEquals("popup", intent!!.data!!.getQueryParameter("sub2"))

        // With the setup used here, fetching notifications is expected to give exactly one
        // invalidState error.
        GartelorLinkBridge.fetchNotifications()
        host.await { sent("OnError").isNotEmpty() }
        assertTrue(sent("OnError").single().startsWith("""{"code":"invalidState""""))
        // the unknown promo state was dropped, not queued with another state
        assertEquals(listOf("""{"state":"linked"}"""), payloads("link_promo_click"))
    }

    @Test fun callbacksMapToUnityNamesCodesAndPayloads() {
        initialize()
        // Clears the messages from initialization so only the callbacks below are checked.
        UnityPlayer.messages.clear()
        listOf(Status.NotInitialized, Status.Linked("t"), Status.NotAvailable("r"), Status.Blocked("r"), Status.Disabled)
            .forEach { GartelorLink.onStatusChanged(it) }
        assertEquals(
            listOf("notInitialized", "linked", "notAvailable", "blocked", "disabled").map { """{"status":"$it"}""" },
            sent("OnStatusChanged"),
        )
        // 429 and 500 must map to different codes, so the status code, and not only the error
        // type, picks the Unity code.
        listOf(
            GartelorLinkError.ApiError(429, "/p", "m", ""), GartelorLinkError.ApiError(500, "/p", "m", ""),
            GartelorLinkError.NetworkError("m"), GartelorLinkError.SdkDisabled(),
            GartelorLinkError.InvalidConfiguration("m"), GartelorLinkError.UnknownError(),
        ).forEach { GartelorLink.onError(it) }
        GartelorLink.onLinkFailed(GartelorLinkError.LinkingError("m"))
        // onLinkFailed reports through the same OnError method, so linkingFailed comes last in the
        // list.
        assertEquals(
            listOf("rateLimited", "serverError", "networkFailure", "disabled", "invalidConfiguration", "unexpected", "linkingFailed"),
            sent("OnError").map { it.substringAfter("\"code\":\"").substringBefore('"') },
        )
        GartelorLink.onLinkCompleted("2024-01-01T00:00:00Z")
        assertEquals(listOf("""{"linkedAt":"2024-01-01T00:00:00Z"}"""), sent("OnLinkCompleted"))
        GartelorLink.onScreenPresented(InAppScreenType.OFFER)
        assertEquals(listOf("""{"screen":"offer"}"""), sent("OnScreenPresented"))
        // Completed and cancelled results send a null error. Failed results carry a code named
        // after the screen, offerFailed or rewardHubFailed, together with the failure message.
        GartelorLink.onScreenDismissed(InAppScreenType.REWARD_HUB, InAppScreenResult.Completed)
        GartelorLink.onScreenDismissed(InAppScreenType.LINKING, InAppScreenResult.Cancelled)
        GartelorLink.onScreenDismissed(InAppScreenType.OFFER, InAppScreenResult.Failed("boom"))
        GartelorLink.onScreenDismissed(InAppScreenType.REWARD_HUB, InAppScreenResult.Failed("x"))
        assertEquals(
            listOf(
                """{"screen":"reward_hub","result":"completed","error":null}""",
                """{"screen":"linking","result":"cancelled","error":null}""",
                """{"screen":"offer","result":"failed","error":{"code":"offerFailed","message":"boom"}}""",
                """{"screen":"reward_hub","result":"failed","error":{"code":"rewardHubFailed","message":"x"}}""",
            ),
            sent("OnScreenDismissed"),
        )
    }
}
