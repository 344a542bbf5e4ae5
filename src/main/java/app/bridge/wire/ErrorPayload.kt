package app.bridge.wire

import kotlinx.serialization.Serializable

/**
 * An error sent to Unity as OnError, {"code": ..., "message": ...}; also the error of a failed
 * [ScreenDismissedPayload].
 */
@Serializable
data class ErrorPayload(
    val code: String,
    val message: String?,
)
