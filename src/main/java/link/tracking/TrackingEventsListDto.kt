/*
 * Serializable wrapper for the stored events, empty when none are given.
 */
package link.tracking

import kotlinx.serialization.Serializable

@Serializable
internal data class TrackingEventsListDto(val events: List<TrackingEvent> = emptyList())
