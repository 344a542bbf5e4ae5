/*
 * Checks that process lifecycle events and configuration changes reach the SDK. A start refreshes
 * status, orientation changes and the stop become session_change events, and polling stops in
 * background and resumes on the next start. polling() reads PollManager's private pollJob by
 * reflection, counting a null job as not polling. sessionChanges() reduces each sent
 * session_change event to its payload object.
 */
package co.gartelor.link

import androidx.lifecycle.Lifecycle
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Status
import kotlinx.coroutines.Job
import notifications.PollManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    private lateinit var host: TestHost

    @After fun tearDown() = host.close()

    private fun polling() = (PollManager::class.java.getDeclaredField("pollJob")
        .apply { isAccessible = true }.get(host.client.pollManager) as Job?)?.isActive == true

    private fun sessionChanges() = host.server.events().filter { "session_change" in it }
        .map { it.substringAfter("\"payload\":").substringBefore("}") + "}" }

    @Test fun foregroundBackgroundAndOrientationReachTheSdk() {
        host = TestHost()
        host.init()
        host.await { !host.client.syncing.get() }
        // The link is completed on the server first, so the foreground refresh finds Linked.
        host.server.completeLink(GAID)
        // Only log lines after this mark count for the wait below.
        val mark = host.logs.size
        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        host.await { host.statuses.last() is Status.Linked }
        // The foreground's own send has ended; a flush while one runs is skipped by design.
        host.await { host.logs.drop(mark).any { "Successfully sent" in it || "queue is empty" in it } }
        host.call { GartelorLink.startNotificationPolling() }
        RuntimeEnvironment.setQualifiers("+land")
        // Changing the qualifiers alone notifies nobody, so the application's
        // onConfigurationChanged is called by hand.
        host.app.onConfigurationChanged(host.app.resources.configuration)
        host.await { host.logs.any { "Event added: session_change" in it && "landscape" in it } }

        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // An empty queue means every event was sent. The three expected events are foreground
        // portrait, foreground landscape, and background landscape.
        host.await { host.queued().isEmpty() && sessionChanges().size == 3 }
        assertEquals(
            listOf(
                """{"state":"foreground","orientation":"portrait"}""",
                """{"state":"foreground","orientation":"landscape"}""",
                """{"state":"background","orientation":"landscape"}""",
            ),
            sessionChanges(),
        )
        assertFalse(polling())

        val states = host.server.requests().count { "/state" in it }
        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // The next start must both restart the poll job and request state again.
        host.await { polling() && host.server.requests().count { "/state" in it } > states }
    }
}
