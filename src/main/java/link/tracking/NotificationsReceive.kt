/*
 * Builds a "link_notifications_receive" message whose payload is a JSON object with one
 * "notification_ids" array holding the given ids in list order.
 */
package link.tracking

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

internal data class NotificationsReceive(
    private val notificationIds: ArrayList<String>,
) : LinkMessage("link_notifications_receive") {
    override fun toJsonPayload(): JsonObject = json
    /**
     * Built once at construction, so later changes to the passed list are not reflected in the
     * payload.
     */
    private val json = buildJsonObject {
        putJsonArray("notification_ids") {
            addNotificationIds(this)
        }
    }

    private fun addNotificationIds(builder: JsonArrayBuilder) {
        for (id in notificationIds) builder.add(JsonPrimitive(id))
    }
}
