package app.bridge.wire

import kotlinx.serialization.Serializable

/**
 * The notifications sent to Unity as OnNotifications, {"notifications": [...]}.
 */
@Serializable
data class NotificationListPayload(
    val notifications: List<NotificationPayload>,
)

/**
 * One notification as Unity receives it; the fields are LinkNotification's, as they are.
 */
@Serializable
data class NotificationPayload(
    val id: String,
    val title: String,
    val message: String,
    val timestamp: String,
    val type: String,
)
