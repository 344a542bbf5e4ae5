/*
 * Serializable page of notification items whose meta carries the next poll cursor.
 */
package notifications

import kotlinx.serialization.Serializable

@Serializable
internal data class NotificationsResponse(
  val items: List<NotificationItem>,
  val meta: NotificationMeta,
)
