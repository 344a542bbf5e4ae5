package app.net

import http.HttpMethod
import remoteconfig.LinkingConfigRepository

/** Default for [ApiClient.request]'s `onResponseHeaders`: ignores the headers. */
private fun discard(headers: Headers) {}

/** Resolves the base URL before each request and sends it through [HttpClient.retryRequest]. */
internal class ApiClient(
    private val httpClient: HttpClient,
    private val configRepository: LinkingConfigRepository,
) {

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> request(
        path: String,
        method: HttpMethod,
        headers: Map<String, String> = emptyMap(),
        onResponseHeaders: (Headers) -> Unit = ::discard,
        notModifiedFallback: (() -> T)? = null,
        parser: (String) -> T,
    ): T {
        // Read once per call, outside the retry block, so every attempt of this request uses the
        // same base URL.
        val base = configRepository.readEndpointPath()
        return httpClient.retryRequest(path) {
            // Requests sent from here never carry a body, and an empty 2xx body is an error.
            httpClient.performRequest(
                baseUrl = base,
                path = path,
                method = method,
                body = null,
                extraHeaders = headers,
                onResponseHeaders = onResponseHeaders,
                notModifiedFallback = notModifiedFallback,
                emptyBodyFallback = null,
                parser = parser,
            )
        } as T
    }
}
