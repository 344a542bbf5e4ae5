/*
 * Tests the network layer directly. It covers how LinkStatusMapper turns state bodies into
 * statuses and session URLs, how HttpClient retries and reports errors, how errors map to
 * GartelorLinkError, and which headers config and state requests carry. The mapping test shares
 * one LinkSession across calls, so each assertion also shows what a mapping clears, and counts
 * unknown-status callbacks in unknown. Tests that need a server create a TestHost into the
 * nullable field, which tearDown closes only if it was set.
 */
package co.gartelor.link

import app.lifecycle.LinkSession
import app.lifecycle.LinkStatusMapper
import app.linking.availability.LinkAvailabilityResponse
import app.net.HttpClient
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.Status
import http.ApiError
import http.ErrorFactoryKt
import http.HttpMethod
import http.LinkAccountErrorResponse
import http.LinkErrors.mapToLinkError
import http.ResponseParseException
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private var h: TestHost? = null
    private val session = LinkSession()
    private var unknown = 0

    @After fun tearDown() { h?.close() }

    private fun map(body: String) =
        LinkStatusMapper.toStatus(HttpClient.json.decodeFromString<LinkAvailabilityResponse>(body), session) { unknown++ }

    @Test fun stateBodiesMapToStatuses() {
        assertEquals(Status.Eligible, map("""{"status":"eligible","url":"https://p/link"}"""))
        // Eligible stores its url as the linking URL.
        assertEquals("https://p/link", session.linkingUrl)
        val linked = """{"status":"linked","linkedAt":"T","offer":{"id":1,"token":"t"},"rewardHubUrl":"https://p/hub","offerUrl":"https://p/offer"}"""
        assertEquals(Status.Linked("T"), map(linked))
        // Linked clears the linking URL and stores the hub and offer URLs.
        assertEquals(listOf(null, "https://p/hub", "https://p/offer"), listOf(session.linkingUrl, session.rewardHubUrl, session.offerUrl))
        assertEquals(Status.NotAvailable("no_device_id"), map("""{"status":"not_available","reason":"no_device_id"}"""))
        // NotAvailable clears the hub URL again.
        assertEquals(null, session.rewardHubUrl)
        // A missing reason becomes "unknown" for both NotAvailable and Blocked.
        assertEquals(Status.NotAvailable("unknown"), map("""{"status":"not_available"}"""))
        assertEquals(Status.Blocked("fraud"), map("""{"status":"blocked","reason":"fraud"}"""))
        assertEquals(Status.Blocked("unknown"), map("""{"status":"blocked"}"""))
        assertEquals(0, unknown)
        // An unrecognised or absent status maps to NotAvailable("unknown_status") and fires the
        // callback. The known statuses above left the counter at 0; these two raise it to 2.
        assertEquals(Status.NotAvailable("unknown_status"), map("""{"status":"paused","url":"x"}"""))
        assertEquals(Status.NotAvailable("unknown_status"), map("{}"))
        assertEquals(2, unknown)
        // A known status missing required fields, eligible without url or linked without offer,
        // throws instead of mapping.
        for (bad in listOf("""{"status":"eligible"}""", """{"status":"linked","linkedAt":"T"}""")) {
            assertThrows(SerializationException::class.java) { map(bad) }
        }
    }

    @Test fun httpClientRetriesServerErrorsOnly() {
        val host = TestHost().also { h = it }
        val client = HttpClient(mapOf("X-Integration-Key" to KEY, "X-Gaid" to GAID), host.logger)
        fun get(parser: (String) -> Any? = { it }) = runBlocking {
            // runCatching turns each call into a Result, so a test can check either the body or
            // the exception.
            runCatching { client.send(host.server.baseUrl() + "/v1", "/link-account/state", HttpMethod.GET, parser = parser) }
        }
        // Two 500s precede success, giving three requests. Their Retry-After of 0 replaces the 1 s
        // and 2 s waits named in the message, keeping the call under 750 ms.
        host.server.failNext("/link-account/state", 500, 2, 0)
        val start = System.currentTimeMillis()
        assertTrue(get().getOrThrow().toString().contains("eligible"))
        assertTrue("Retry-After: 0, not 1 s + 2 s", System.currentTimeMillis() - start < 750)
        assertEquals(3, host.server.requests().size)

        // A 400 is not retried: one request, surfaced as ApiError with its status. A parser that
        // throws gives ResponseParseException after one request, taking the total from 3 to 5.
        host.server.failNext("/link-account/state", 400, 1, 0)
        assertEquals(400, (get().exceptionOrNull() as ApiError).statusCode)
        assertTrue(get { error("bad body") }.exceptionOrNull() is ResponseParseException)
        assertEquals(5, host.server.requests().size)
    }

    @Test fun errorsMapToLinkErrors() {
        val rateLimited = ErrorFactoryKt.create(429, null, null)
        // Without a body, 429 and 503 get fixed messages, and the original error is kept as cause.
        val mapped = mapToLinkError(rateLimited) as GartelorLinkError.ApiError
        assertEquals(429, mapped.statusCode)
        assertEquals("Too many requests. Please try again later.", mapped.message)
        assertSame(rateLimited, mapped.cause)
        assertEquals("Server error. Please try again later.", mapToLinkError(ErrorFactoryKt.create(503, null, null)).message)
        // With a body, its message and path are used.
        val refused = mapToLinkError(ErrorFactoryKt.create(400, null, LinkAccountErrorResponse(400, "T", "/p", "Bad key")))
        assertEquals(listOf("Bad key", "/p"), listOf(refused.message, (refused as GartelorLinkError.ApiError).path))
        val offline = IOException("offline")
        // An IOException becomes NetworkError with the same message and the original as cause; any
        // other exception becomes UnknownError.
        val network = mapToLinkError(offline)
        assertTrue(network is GartelorLinkError.NetworkError)
        assertEquals("offline", network.message)
        assertSame(offline, network.cause)
        assertTrue(mapToLinkError(IllegalStateException("x")) is GartelorLinkError.UnknownError)
    }

    @Test fun configAndStateRequestsCarrySdkHeaders() {
        val host = TestHost().also { h = it }
        host.init(host.config().copy(oaid = "oaid-1"))
        // The first request is config, with the key in the query; the second is state.
        assertTrue(host.server.requests()[0].contains("/v1/link-account/config?integrationKey=test-key"))
        assertTrue(host.server.requests()[1].endsWith("/v1/link-account/state"))
        // Both requests carry the same SDK headers, including the OAID given in the config.
        for (i in 0..1) with(host.server.headers(i)) {
            assertEquals(KEY, get("X-Integration-Key"))
            assertEquals("android", get("X-Sdk-Platform"))
            assertEquals(GAID, get("X-Gaid"))
            assertEquals("oaid-1", get("X-Oaid"))
        }
    }
}
