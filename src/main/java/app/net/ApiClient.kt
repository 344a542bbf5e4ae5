package app.net

import http.HttpMethod
import remoteconfig.LinkingConfigRepository

/** Default for [ApiClient.request]'s `onResponseHeaders`: ignores the headers. */
private fun discard(headers: Headers) {}

/** Resolves the base URL before each request and sends it through [HttpClient.retryRequest]. */
class ApiClient(
    private val config: HttpClient,
    private val transport: LinkingConfigRepository,
) {

    suspend fun <T> request(
        path: String,
        method: HttpMethod,
        headers: Map<String, String> = emptyMap(),
        onResponseHeaders: (Headers) -> Unit = ::discard,
        notModifiedFallback: (() -> T)? = null,
        parser: ((String) -> T)?,
    ): T {
        // Read once per call, outside the retry block, so every attempt of this request uses the
        // same base URL.
        val base = transport.readEndpointPath()
        return config.retryRequest(path) {
            // Requests sent from here never carry a body or an authorize step.
            config.sendRequest(
                baseUrl = base,
                path = path,
                method = method,
                body = null,
                headers = headers,
                onResponseHeaders = onResponseHeaders,
                notModifiedFallback = notModifiedFallback,
                authorize = null,
                parser = parser,
            )
        }
    }
}
