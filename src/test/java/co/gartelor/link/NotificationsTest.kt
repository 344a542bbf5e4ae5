/*
 * Tests notification fetching and polling. A linked device fetches, receives notifications, and
 * stores a cursor and ETag. Later fetches send these back, an account change drops them, and
 * PollManager loops at its interval, backs off after a failure, and stops cleanly. linked() builds
 * a host with the given interval and drives it to Linked; prefs() reads the poll store's
 * DataStore; fetches() counts notification requests. The tests that build their own PollManager
 * with interval 1 reuse the client's api, store and tracker, so its requests appear in the same
 * counts.
 */
package co.gartelor.link

import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.Lifecycle
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.Status
import datastore.SettingsKeys
import http.ApiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import notifications.PollManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private lateinit var h: TestHost

    @After fun tearDown() = h.close()

    private fun linked(interval: Int = 30): TestHost {
        h = TestHost()
        h.init(h.config(interval = interval))
        link()
        return h
    }

    /** The user linked on the partner's site; the status refresh (as on foreground) sees it. */
    private fun link() {
        h.server.completeLink(GAID)
        h.call { h.client.refreshStatusLocked() }
        assertTrue(h.statuses.last() is Status.Linked)
    }

    private fun prefs(): Preferences {
        var p: Preferences? = null
        // DataStore data is a flow; first() takes its current snapshot.
        h.call { p = h.client.pollManager.store.getDataStore().data.first() }
        return p!!
    }

    /** The HTTP status in an error's causes (PollManager maps the already mapped error again: UnknownError). */
    private fun Throwable.status() = generateSequence(this) { it.cause }.firstNotNullOfOrNull { (it as? ApiError)?.statusCode }

    private fun fetches() = h.server.requests().count { "/notifications" in it }

    @Test fun fetchDeliversStoresCursorAndSendsEtag() {
        linked().server.addNotification(GAID, "Bonus", "You got coins")
        h.call { GartelorLink.fetchNotifications() }
        assertEquals("Bonus", h.notifications.single().single().title)
        assertTrue("link_notifications_receive" in h.queued())
        // The cursor is the last id, 1, and the ETag is stored with its quotes.
        assertEquals("1", prefs()[SettingsKeys.notificationCursor.key])
        assertEquals("\"1\"", prefs()[SettingsKeys.notificationEtag.key])

        h.call { GartelorLink.fetchNotifications() }
        // The second fetch sends since=1, limit 20, and If-None-Match with the stored ETag. No new
        // batch is delivered, so the list still holds one.
        assertTrue(h.server.requests().last().endsWith("since=1&limit=20"))
        assertEquals("\"1\"", h.server.lastHeaders()["If-None-Match"])
        assertEquals(1, h.notifications.size)
        assertTrue(h.errors.isEmpty())
    }

    @Test fun fetchNeedsLinkedAndReportsFailure() {
        h = TestHost()
        h.init()
        // Before linking, fetch reports InvalidState and makes no request.
        h.call { GartelorLink.fetchNotifications() }
        assertTrue(h.errors.single() is GartelorLinkError.InvalidState)
        assertEquals(0, fetches())

        link()
        // A single 400 is reported through the error callback, and its HTTP status is found among
        // the causes.
        h.server.failNext("/link-account/notifications", 400, 1)
        h.call { GartelorLink.fetchNotifications() }
        assertEquals(400, h.errors.last().status())
        assertTrue(h.notifications.isEmpty())
    }

    @Test fun accountChangeClearsCursor() {
        linked().server.addNotification(GAID, "Bonus", "You got coins")
        h.call { GartelorLink.fetchNotifications() }
        // Re-init with another account clears the stored cursor. The next fetch has no since, and
        // notification 1 is delivered a second time.
        h.init(h.config(accountId = "acc-2"))
        h.call { GartelorLink.fetchNotifications() }
        assertFalse(h.server.requests().last().contains("since="))
        assertEquals(listOf("1", "1"), h.notifications.map { it.single().id })
    }

    @Test fun accountChangeAfterAFetchDropsTheCursorInMemory() {
        linked().server.addNotification(GAID, "Bonus", "You got coins")
        h.call { GartelorLink.fetchNotifications() }
        // Changing the account on PollManager also drops the cursor and ETag held in memory: no
        // since and no If-None-Match.
        h.call { h.client.pollManager.updateAccount("acc-2") }
        h.call { GartelorLink.fetchNotifications() }
        assertFalse(h.server.requests().last().contains("since="))
        assertEquals(null, h.server.lastHeaders()["If-None-Match"])
        assertEquals(2, h.notifications.size)
    }

    @Test fun startDuringManualFetchLeavesOneLoop() {
        linked()
        val store = h.client.pollManager
        // A separate PollManager on its own scope with a 1-second interval.
        val poller = PollManager(CoroutineScope(Dispatchers.Default), "acc-1", store.api, store.store, 1, h.client.tracker, h.logger)
        h.call { poller.startPolling() }
        // The manual fetch waits a second for its retry; polling is started meanwhile.
        h.server.failNext("/link-account/notifications", 500, 1, 1)
        val fetch = CoroutineScope(Dispatchers.IO).launch { poller.restartPolling() }
        h.await { fetches() == 1 }
        // Called while the manual fetch is still waiting for its retry.
        h.call { poller.startPolling() }
        h.await { fetch.isCompleted }
        h.call { poller.stopPolling() }
        val before = fetches()
        Thread.sleep(2_500)
        // After stopPolling no loop may remain. Over 2.5 s at a 1 s interval, a live loop would
        // have added requests.
        assertEquals(before, fetches())
    }

    @Test fun pollingFetchesEachIntervalUntilStopped() {
        linked(interval = 5).server.addNotification(GAID, "Bonus", "You got coins")
        val start = System.currentTimeMillis()
        h.call { GartelorLink.startNotificationPolling() }
        // Starting polling stores pollingEnabled true; stopping stores false.
        assertEquals(true, prefs()[SettingsKeys.pollingEnabled.key])
        h.await(9_000) { h.notifications.isNotEmpty() }
        // The first delivery comes after one full 5 s interval rather than at once, allowing 100
        // ms of slack.
        assertTrue(System.currentTimeMillis() - start >= 4_900)

        h.call { GartelorLink.stopNotificationPolling() }
        assertEquals(false, prefs()[SettingsKeys.pollingEnabled.key])
        val before = fetches()
        Thread.sleep(5_500)
        // 5.5 s exceeds one interval, so a loop still running would have fetched.
        assertEquals(before, fetches())
    }

    @Test fun initInForegroundResumesStoredPolling() {
        linked(interval = 5)
        h.call { GartelorLink.startNotificationPolling() }
        // Polling was enabled and the app is in the foreground. The re-init for another account
        // must resume polling from the stored flag within 7.5 s.
        h.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val before = fetches()
        h.init(h.config(accountId = "acc-2", interval = 5))
        h.await(7_500) { fetches() > before }
    }

    @Test fun pollManagerBacksOffAfterFailure() {
        linked()
        val store = h.client.pollManager
        val poller = PollManager(CoroutineScope(Dispatchers.Default), "acc-1", store.api, store.store, 1, h.client.tracker, h.logger)
        h.server.failNext("/link-account/notifications", 400, 1)
        val times = mutableListOf<Long>()
        h.call { poller.startPolling() }
        h.await {
            // Stamps the time of each new request as it is seen, and waits until three exist.
            while (times.size < fetches()) times += System.currentTimeMillis()
            times.size >= 3
        }
        h.call { poller.stopPolling() }
        // After the failure the wait doubles to 2 s; after the next success it falls back to 1 s.
        assertTrue("after a failure: 2 s", times[1] - times[0] >= 1_900)
        assertTrue("after a success: 1 s again", times[2] - times[1] < 1_700)
        // The only reported error carries the 400.
        assertEquals(400, h.errors.single().status())
    }
}
