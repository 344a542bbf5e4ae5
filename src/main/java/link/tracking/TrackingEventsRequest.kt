package link.tracking

import kotlinx.serialization.Serializable

/**
 * Request body that sends the buffered events under a single "events" field.
 */
@Serializable
internal data class TrackingEventsRequest(
    val events: List<TrackingEvent>,
)
