/*
 * Sends HTTP requests over HttpURLConnection, with logging and exponential back-off retries. send
 * wraps performRequest in retryRequest; performRequest opens a connection through openConnection,
 * then sends the result down one of three paths. A 304 goes to an optional fallback, a 2xx body
 * goes to the caller's parser or to an empty-body fallback, and any other status becomes a typed
 * error from create. retryRequest catches each failure, asks isRetryableException whether to try
 * again, and waits between attempts. defaultHeaders is logged and applied on every request.
 */
package app.net

import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.debug
import co.gartelor.link.api.error
import co.gartelor.link.api.verbose
import co.gartelor.link.api.warning
import http.ApiError
import http.HttpMethod
import http.LinkAccountErrorResponse
import http.ResponseParseException
import http.ErrorFactoryKt.create
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlin.math.min
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class HttpClient(
    private val defaultHeaders: Map<String, String>,
    private val logger: GartelorLogger,
) {

    companion object {
        /**
         * Only attempts 0 to 3 are followed by a wait; a retryable failure on attempt 4 is
         * rethrown.
         */
        private const val MAX_RETRIES = 4 // 5 total attempts (retries 1–4)
        private const val INITIAL_DELAY_MS = 1_000L
        private const val MAX_DELAY_MS = 30_000L
        /**
         * The multiplier is drawn from 0.8 up to, but not including, 1.2.
         */
        private const val JITTER_FACTOR = 0.2 // ±20%

        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val READ_TIMEOUT_MS = 30_000

        /** Headers whose values must never appear in logs. */
        private val SENSITIVE_HEADERS = setOf(
            "X-Integration-Key",
            "X-Gaid",
            "X-Asid",
            "X-Adid",
            "X-Afid",
            "X-Oaid",
        )

        /**
         * Used to decode error bodies; extra JSON fields are ignored instead of failing the
         * decode.
         */
        internal val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            coerceInputValues = true
        }
    }

    /**
     * Execute an HTTP request with retry support.
     *
     * [emptyBodyFallback] is called when the server returns a 2xx status but
     * an empty body. Pass `null` (the default) to throw [ResponseParseException]
     * on empty bodies.
     */
    internal suspend fun send(
        baseUrl: String,
        path: String,
        method: HttpMethod,
        body: String? = null,
        emptyBodyFallback: (() -> Any?)? = null,
        parser: (String) -> Any?,
    ): Any? {
        // send passes a null notModifiedFallback, so a 304 here raises IllegalStateException,
        // which isRetryableException rejects, so it escapes on the first attempt.
        return retryRequest(path) {
            performRequest(
                baseUrl,
                path,
                method,
                body,
                extraHeaders = emptyMap(),
                onResponseHeaders = {},
                notModifiedFallback = null,
                emptyBodyFallback = emptyBodyFallback,
                parser = parser
            )
        }
    }

    /**
     * Performs an HTTP request with exponential back-off retry support.
     *
     * Up to [MAX_RETRIES] retries are attempted with exponential delays:
     * 1 s → 2 s → 4 s → 8 s, each with ±20 % jitter.
     * The back-off is capped at [MAX_DELAY_MS] (30 s).
     */
    internal suspend fun retryRequest(
        requestPath: String,
        requestFn: suspend (attempt: Int) -> Any?,
    ): Any? {
        var lastException: Exception? = null
        for (attempt in 0..MAX_RETRIES) {
            try {
                return requestFn(attempt) // success — return immediately
            } catch (e: Exception) {
                lastException = e

                // Non-retryable failures escape at once, with no log and no wait.
                if (!isRetryableException(e)) throw e

                // The original exception is rethrown, not wrapped, so callers see the real failure
                // type.
                if (attempt == MAX_RETRIES) {
                    error(logger, "GartelorLink.Network", "All retry attempts exhausted for $requestPath")
                    throw e
                }

                // ApiError may carry explicit Retry-After
                val retryAfterSeconds = (e as? ApiError)?.retryAfterSeconds
                // A Retry-After value replaces the back-off and gets no jitter and no MAX_DELAY_MS
                // cap; for example, 60 seconds waits 60000 ms.
                val delayMs = if (retryAfterSeconds != null) {
                    retryAfterSeconds * 1_000L
                } else {
                    // Worked example: attempt 2 gives 1000 * 4 = 4000 ms, and a jitter of 0.9
                    // gives 3600 ms. The largest value here is 8000 * 1.2 = 9600 ms, so the cap is
                    // not reached with these constants.
                    val baseDelay = INITIAL_DELAY_MS * (1 shl attempt) // 1s, 2s, 4s, 8s
                    val jitter = Random.nextDouble(1.0 - JITTER_FACTOR, 1.0 + JITTER_FACTOR)
                    min((baseDelay * jitter).toLong(), MAX_DELAY_MS)
                }

                // After the first failure this logs "Retry 1/5", counting against the five total
                // attempts.
                warning(
                    logger,
                    "GartelorLink.Network",
                    "Retry ${attempt + 1}/${MAX_RETRIES + 1} for $requestPath after ${delayMs / 1000.0}s: ${e.message}"
                )
                // delay sits in the catch block, outside the try, so a cancellation while waiting
                // leaves the loop instead of being retried.
                delay(delayMs)
            }
        }

        // The last iteration returns or throws on every branch, so this line only satisfies the
        // declared return type.
        throw lastException ?: IllegalStateException("Retry loop exhausted with no error recorded")
    }

    /**
     * Determines whether an exception should trigger a retry.
     */
    private fun isRetryableException(e: Exception): Boolean {
        // ApiError carries its own retryable flag. Timeouts, refused connections and unknown hosts
        // are retried; every other exception, including ResponseParseException, is not.
        return when (e) {
            is ApiError -> e.retryable
            is SocketTimeoutException -> true
            is ConnectException -> true
            is UnknownHostException -> true
            else -> false
        }
    }

    /**
     * Opens an HTTP connection, reads the response, handles 304, and
     * delegates JSON parsing to the [parser] lambda.
     */
    internal fun performRequest(
        baseUrl: String,
        path: String,
        method: HttpMethod,
        body: String?,
        extraHeaders: Map<String, String>,
        onResponseHeaders: (readHeader: (String) -> String?) -> Unit,
        notModifiedFallback: (() -> Any?)?,
        emptyBodyFallback: (() -> Any?)?,
        parser: (String) -> Any?,
    ): Any? {
        var connection: HttpURLConnection? = null

        debug(logger, "GartelorLink.Network", "→ ${method.verb} $path")

        // Log outgoing headers (sensitive headers masked)
        for ((key, value) in defaultHeaders + extraHeaders) {
            // Masking matches exact, case-sensitive key names, so a key spelled in different case
            // is logged in full.
            val logValue = if (key in SENSITIVE_HEADERS) "***" else value
            verbose(logger, "GartelorLink.Network", "→ Header: $key: $logValue")
        }
        if (body != null) {
            // The request body is logged in full, without masking.
            verbose(logger, "GartelorLink.Network", "→ Body: $body")
        }

        try {
            // openConnection writes any body first; reading responseCode then waits for the
            // server, up to the timeouts.
            connection = openConnection(baseUrl, path, method, body, extraHeaders)
            val responseCode = connection.responseCode

            // 304 Not Modified — handle directly with fallback lambda
            if (responseCode == 304) {
                debug(logger, "GartelorLink.Network", "← [304] Not Modified")
                return if (notModifiedFallback != null) {
                    // The headers are exposed before the fallback runs, and only when a fallback
                    // exists.
                    onResponseHeaders { name -> connection.getHeaderField(name) }
                    notModifiedFallback()
                } else {
                    throw IllegalStateException("Unexpected 304 response")
                }
            }

            if (responseCode in 200..299) {
                // The whole body is read into memory before logging and parsing.
                val responseBody = connection.inputStream
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                debug(logger, "GartelorLink.Network", "← [$responseCode] Body: $responseBody")

                // Expose response headers to the caller before parsing
                onResponseHeaders { name -> connection.getHeaderField(name) }
                // Whitespace-only bodies count as empty too.
                return if (responseBody.isBlank()) {
                    if (emptyBodyFallback != null) {
                        emptyBodyFallback()
                    } else {
                        throw ResponseParseException(
                            responseCode,
                            path,
                            IllegalStateException("Empty response body"),
                        )
                    }
                } else {
                    // Any parser exception is wrapped with the status and path. After that check,
                    // getOrThrow only returns the parsed value.
                    val parsed = runCatching { parser(responseBody) }
                    val error = parsed.exceptionOrNull()
                    if (error != null) {
                        error(logger, "GartelorLink.Network", "Failed to parse [$responseCode] response for $path: ${error.message}")
                        throw ResponseParseException(responseCode, path, error)
                    }
                    parsed.getOrThrow()
                }
            } else {
                // Error responses: read error body, parse retry-after, create typed error
                val retryAfterSeconds = connection.getHeaderField("Retry-After")?.toIntOrNull()

                // errorStream can be null; the text then becomes "", which fails to decode and
                // leaves errorBody null.
                val errorBodyText =
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

                warning(logger, "GartelorLink.Network", "← [$responseCode] Error: $errorBodyText")

                // A body that cannot be decoded gives null instead of hiding the status code
                // behind a decode error.
                val errorBody = runCatching {
                    json.decodeFromString<LinkAccountErrorResponse>(errorBodyText)
                }.getOrNull()

                // The status, Retry-After and body decide the error type; its retryable flag and
                // retryAfterSeconds then drive retryRequest.
                throw create(
                    responseCode,
                    retryAfterSeconds,
                    errorBody,
                )
            }
        } catch (e: ResponseParseException) {
            // Caught first so a parse failure is rethrown as is, without the network-error log
            // below, whatever its supertype.
            throw e
        } catch (e: IOException) {
            error(logger, "GartelorLink.Network", "Network error: ${e.message}")
            throw e
        } finally {
            // Runs on every outcome, including after a fallback result or a thrown error.
            connection?.disconnect()
        }
    }

    /**
     * Creates and configures an [HttpURLConnection] with the base headers
     * plus optional [extraHeaders].
     */
    private fun openConnection(
        baseUrl: String,
        path: String,
        method: HttpMethod,
        body: String?,
        extraHeaders: Map<String, String>,
    ): HttpURLConnection {
        val url = URL("$baseUrl$path")
        // A non-HTTP scheme raises IOException, which isRetryableException does not retry.
        val connection = url.openConnection() as? HttpURLConnection
            ?: throw IOException("Unsupported (non-HTTP) URL: $baseUrl$path")

        connection.requestMethod = method.verb
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS

        // Apply default headers
        for ((key, value) in defaultHeaders) {
            connection.setRequestProperty(key, value)
        }

        // Apply endpoint-specific headers (override defaults if needed)
        for ((key, value) in extraHeaders) {
            // setRequestProperty replaces a value with the same key, so extraHeaders win over
            // defaultHeaders, matching the merged view that is logged.
            connection.setRequestProperty(key, value)
        }

        // Write body
        if (body != null) {
            // doOutput must be set before outputStream is obtained. use closes the writer, which
            // finishes sending the body before the response is read.
            connection.doOutput = true
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
        }

        return connection
    }
}
