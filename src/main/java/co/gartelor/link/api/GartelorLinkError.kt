/*
 * Closed set of SDK errors, each an Exception carrying a message. ApiError also keeps the status
 * code, the path and the error descriptions.
 */
package co.gartelor.link.api

/**
 * Errors reported to the host through onError and onLinkFailed.
 */
sealed class GartelorLinkError(message: String) : Exception(message) {
    class InvalidConfiguration(message: String) : GartelorLinkError(message)

    class ApiError(
        val statusCode: Int,
        val path: String,
        message: String,
        val errorDescriptions: String,
    ) : GartelorLinkError(message)

    class NetworkError(message: String) : GartelorLinkError(message)

    class SdkDisabled : GartelorLinkError("SDK is disabled")

    class LinkingError(message: String) : GartelorLinkError(message)

    class InvalidState(message: String) : GartelorLinkError(message)

    class UnknownError : GartelorLinkError("Unknown error")

    /**
     * Prints the subclass's simple name and its message, so NetworkError("m") reads as
     * NetworkError(m) instead of Throwable's default form.
     */
    override fun toString(): String = "${this::class.simpleName}($message)"
}
