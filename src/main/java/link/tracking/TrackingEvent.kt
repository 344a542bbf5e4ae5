/*
 * One stored event; it gets a random UUID as its id unless one is given, and that id is serialized
 * as "event_id".
 */
package link.tracking

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class TrackingEvent(
    @SerialName("event_id") val id: String = UUID.randomUUID().toString(),
    val eventType: String,
    val timestamp: Long,
    val payload: JsonObject,
)
