package http

/**
 * An HTTP error status from the link API, built by ErrorFactoryKt.create: [ClientError] (not retried)
 * or [RetryableError] (429 and 5xx, retried by HttpClient, after [retryAfterSeconds] when the server
 * sent Retry-After). [timestamp] and [path] come from the error body, empty when it had none.
 */
abstract class ApiError(
    val statusCode: Int,
    message: String,
    val retryable: Boolean,
    val retryAfterSeconds: Int?,
    val timestamp: String,
    val path: String,
) : Exception(message)
