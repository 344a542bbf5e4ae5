package app.bridge.wire

import kotlinx.serialization.Serializable

/**
 * Sent to Unity as OnScreenDismissed: the screen, its result ("completed", "cancelled" or
 * "failed") and, only for "failed", the error.
 */
@Serializable
data class ScreenDismissedPayload(
    val screen: String,
    val result: String,
    val error: ErrorPayload?,
)
