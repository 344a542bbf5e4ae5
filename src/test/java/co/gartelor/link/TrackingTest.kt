/*
 * Tests the SDK's event tracker against the local server: tracked events are kept in the events
 * file and sent together in one POST to user-events, and they stay queued when a send fails. Each
 * test builds its own TestHost, which tearDown closes. started() waits for the session_start event
 * that init queues, so later queue counts start from a known state. The cases cover a disabled
 * SDK, an unreadable events file, the 30-event send threshold, and the 500-event cap with removal
 * of only the events that were sent.
 */
package co.gartelor.link

import androidx.lifecycle.Lifecycle
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.TrackingEventType
import co.gartelor.link.api.TrackingEventType.PopupShow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import kotlinx.serialization.json.JsonObject
import link.tracking.AddEventLambda
import link.tracking.TrackingEvent
import link.tracking.TrackingEventsListDto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private lateinit var h: TestHost
    /**
     * Empty JSON object used as the payload of events built by hand.
     */
    private val empty = JsonObject(emptyMap())

    /**
     * Runs after each test, whether it passed or failed, so the server and the singleton's state
     * do not carry into the next test.
     */
    @After fun tearDown() = h.close()

    /** An Eligible SDK whose init has queued its session_start. */
    private fun started() {
        h = TestHost()
        h.init()
        h.await { "session_start" in h.queued() }
    }

    private fun track(event: TrackingEventType) = h.call { GartelorLink.trackEvent(event) }

    /**
     * Counts every request to user-events, refused ones included, because the server records a
     * request before it applies a requested failure.
     */
    private fun posts() = h.server.requests().count { "/user-events" in it }

    @Test fun trackedEventsAreQueuedAndSentTogether() {
        started()
        track(PopupShow)
        track(TrackingEventType.NotificationsShow(listOf("n1", "n2")))
        // The next user-events POST gets one 400, so this first flush sends all three queued
        // events, is refused, and leaves them queued with nothing stored on the server.
        h.server.failNext("/link-account/user-events", 400, 1)
        h.call { h.client.tracker.flush("timer") }
        assertEquals(listOf("session_start", "link_popup_show", "link_notifications_show"), h.queued())
        assertTrue(h.server.events().isEmpty())

        // The second flush succeeds. That makes two POSTs in all, the server stores the three
        // events in queue order with session_start first, and the queue is emptied.
        h.call { h.client.tracker.flush("timer") }
        assertEquals(2, posts())
        assertTrue(h.queued().isEmpty())
        val sent = h.server.events()
        assertEquals(3, sent.size)
        assertTrue(sent[1].contains("\"eventType\":\"link_popup_show\""))
        // NotificationsShow sends its ids in the payload under notification_ids.
        assertTrue(sent[2].contains("\"payload\":{\"notification_ids\":[\"n1\",\"n2\"]}"))
    }

    @Test fun disabledDropsEvents() {
        h = TestHost()
        // The server answers an unknown integration key with 403, which reaches onError. The queue
        // then holds only link_sdk_disabled: the tracked PopupShow is dropped, and no
        // session_start is queued.
        h.init(h.config().copy(integrationKey = "unknown"))
        h.await { h.errors.isNotEmpty() }
        track(PopupShow)
        assertEquals(listOf("link_sdk_disabled"), h.queued())
    }

    @Test fun unreadableEventsFileIsLoggedAndSendingStopsInBackground() {
        h = TestHost()
        // Writes a lone "{" as the events file before init, so the SDK's first read of that file
        // fails to parse.
        File(h.app.dataDir, "datastore/tracking_events.json").apply { parentFile!!.mkdirs(); writeText("{") }
        h.init()
        // Going to the foreground starts periodic sending, whose flush logs the read failure;
        // going to the background must stop it, and the failure must never reach onError.
        h.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        h.await { h.logs.any { "Failed to flush events" in it } }
        h.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        h.await { h.logs.any { "Periodic event sending stopped" in it } }
        assertTrue(h.errors.isEmpty())
    }

    @Test fun thirtyQueuedEventsAreSent() {
        started()
        // Tops the queue up to 29 events, whatever init queued: with only session_start queued,
        // that is 28 PopupShow. None of them sends; the 30th event triggers one send of all 30.
        repeat(29 - h.queued().size) { track(PopupShow) }
        assertEquals(0, posts())
        track(TrackingEventType.PopupDismiss)
        assertEquals(30, h.server.events().size)
        assertTrue(h.queued().isEmpty())
    }

    @Test fun queueKeepsNewest500AndRemovesOnlySentEvents() {
        started()
        val tracker = h.client.tracker
        // A full list of 500 events, e0 to e499, built in memory and never written to the file.
        val full = TrackingEventsListDto(List(500) { TrackingEvent(eventType = "e$it", timestamp = 0, payload = empty) })
        var added = full
        // Adding one event to a full list drops the oldest (e0), so the size stays 500, with e1
        // first and new last.
        h.call { added = AddEventLambda(tracker, "new", empty)(full) }
        assertEquals(500, added.events.size)
        assertEquals(listOf("e1", "new"), listOf(added.events.first().eventType, added.events.last().eventType))

        // The first send fails with Retry-After: 1; an event queued meanwhile is not in the snapshot.
        h.server.failNext("/link-account/user-events", 500, 1, 1)
        // Launched outside call so the test can act while this flush waits out the one-second
        // Retry-After.
        val flush = CoroutineScope(Dispatchers.IO).launch { tracker.flush("timer") }
        h.await { posts() == 1 }
        // Queued during the retry delay, after the flush took its snapshot, so the retry leaves it
        // in the file.
        h.call { tracker.enqueue("late", empty) }
        h.await { flush.isCompleted }
        assertEquals(2, posts())
        assertEquals(listOf("late"), h.queued())
        // Only session_start reached the server, sent by the retry; the 500-event list was never
        // queued.
        assertTrue(h.server.events().single().contains("session_start"))
    }
}
