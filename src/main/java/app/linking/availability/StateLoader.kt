/*
 * Fetches the link account state with a GET through ApiClient, decodes the body as
 * LinkAvailabilityResponse with the shared HttpClient.json, and returns the result wrapped by
 * LinkErrors.runOnIo.
 */
package app.linking.availability

import app.net.ApiClient
import app.net.HttpClient
import http.HttpMethod
import http.LinkErrors

/** GETs the link account state. */
internal class StateLoader(private val gateway: ApiClient) {

    suspend fun fetchState(): Result<LinkAvailabilityResponse> =
        LinkErrors.runOnIo {
            gateway.request(
                path = "/link-account/state",
                method = HttpMethod.GET,
                parser = { body ->
                    HttpClient.json.decodeFromString<LinkAvailabilityResponse>(body)
                },
            )
        }
}
