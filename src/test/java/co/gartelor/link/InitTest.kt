/*
 * Drives GartelorLink initialisation through TestHost and checks the statuses, errors, queued
 * events and server requests it leaves behind. Each test builds its own host, because constructor
 * arguments such as a missing advertising ID or an opt-out shape the device. Tests that expect an
 * error wait for it with host.await before asserting.
 */
package co.gartelor.link

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitTest {
    private lateinit var host: TestHost

    @After fun tearDown() = host.close()

    @Test fun initWithValidConfigReportsEligible() {
        host = TestHost()
        host.init()
        assertEquals(listOf<Status>(Status.Eligible), host.statuses)
        assertEquals(GAID, host.server.lastHeaders()["X-Gaid"])
        assertTrue(host.errors.isEmpty())
    }

    @Test fun refusedIntegrationKeyDisablesSdk() {
        host = TestHost()
        // The server does not know this key, so it is refused. The status becomes Disabled,
        // SdkDisabled is reported once, statusFlow agrees, and a link_sdk_disabled event is
        // queued.
        host.init(host.config().copy(integrationKey = "unknown"))
        host.await { host.errors.isNotEmpty() }
        assertEquals(listOf<Status>(Status.Disabled), host.statuses)
        assertTrue(host.errors.single() is GartelorLinkError.SdkDisabled)
        assertEquals(Status.Disabled, host.client.statusFlow.value)
        assertTrue("link_sdk_disabled" in host.queued())
    }

    @Test fun invalidConfigIsRefusedBeforeAnyRequest() {
        host = TestHost()
        // A blank key and an interval of 4 are both rejected locally, while 5 is accepted. Neither
        // rejected config emits a status or reaches the server.
        host.init(host.config().copy(integrationKey = " "))
        host.init(host.config(interval = 4))
        assertEquals(2, host.errors.count { it is GartelorLinkError.InvalidConfiguration })
        assertTrue(host.statuses.isEmpty() && host.server.requests().isEmpty())
        host.init(host.config(interval = 5))
        assertEquals(listOf<Status>(Status.Eligible), host.statuses)
    }

    @Test fun noIdentifierReportsNotAvailable() {
        // With no advertising ID and no asid there is no identifier. The SDK reports NotAvailable
        // and InvalidState without calling the server.
        host = TestHost(adId = null)
        host.init()
        host.await { host.errors.isNotEmpty() }
        assertTrue(host.statuses.single() is Status.NotAvailable)
        assertTrue(host.errors.single() is GartelorLinkError.InvalidState)
        assertTrue(host.server.requests().isEmpty())
    }

    @Test fun initAfterOneWithoutIdentifierStartsAgain() {
        host = TestHost(optedOut = true)
        val withAsid = host.config().copy(asid = "asid-1")
        host.init(withAsid)
        // This init drops the asid, so with the GAID opted out no identifier is left and it ends
        // NotAvailable. The next init with the asid must start over and make new requests instead
        // of keeping that result.
        host.init()
        assertTrue(host.statuses.last() is Status.NotAvailable)
        val requests = host.server.requests().size
        host.init(withAsid)
        assertEquals(Status.Eligible, host.statuses.last())
        assertTrue(host.server.requests().size > requests)
    }

    @Test fun optedOutGaidIsNotResolved() {
        host = TestHost(optedOut = true)
        host.init(host.config().copy(asid = "asid-1"))
        assertEquals(listOf<Status>(Status.Eligible), host.statuses)
        assertEquals("asid-1", host.server.lastHeaders()["X-Asid"])
        // No request, config or state, carries X-Gaid when the user opted out; the asid is sent in
        // X-Asid instead.
        assertTrue(host.server.requests().indices.none { "X-Gaid" in host.server.headers(it) })
    }

    @Test fun reInitReplacesControllerOnlyForAnotherConfig() {
        host = TestHost()
        host.init()
        val first = host.client
        val observers = host.lifecycle.observerCount
        // Counts successful initialisations by their log line, since the same client instance
        // gives no other sign.
        val inits = { host.logs.count { "initialization succeeded" in it } }
        val before = inits()
        // Calling the public init with an identical config logs success again but keeps the same
        // client. Only the different accountId below builds a new one.
        GartelorLink.init(host.app, host.config(), host.logger)
        host.await { inits() > before }
        assertSame(first, host.client)
        host.init(host.config(accountId = "acc-2"))
        assertNotSame(first, host.client)
        // Two config fetches in all: the first init and the acc-2 init. The repeated identical
        // init fetched nothing.
        assertEquals(2, host.server.requests().count { "/config" in it })
        // Replacing the client must not leave an extra lifecycle observer registered.
        assertEquals(observers, host.lifecycle.observerCount)
    }
}
