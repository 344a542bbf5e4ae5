/*
 * Appends one event to the stored list and returns the new list. The event is stamped with the
 * current wall-clock time and, by its default, gets a fresh random id. When the list is full, the
 * first entry is dropped before the append.
 */
package link.tracking

import co.gartelor.link.api.warning
import kotlinx.serialization.json.JsonObject

internal class AddEventLambda(
    private val tracker: EventTracker,
    private val eventType: String,
    private val payload: JsonObject,
) {
    suspend operator fun invoke(state: TrackingEventsListDto): TrackingEventsListDto {
        // Works on a copy, so the passed state is left unchanged.
        val allEvents = state.events.toMutableList()
        // The buffer holds at most 500 events; the oldest one is dropped first.
        if (allEvents.size >= 500) {
            warning(tracker.logger, "GartelorLink.Tracking", "Event buffer full (500), dropping oldest event")
            allEvents.removeAt(0)
        }
        allEvents.add(
            TrackingEvent(
                eventType = eventType,
                timestamp = System.currentTimeMillis(),
                payload = payload,
            )
        )
        return TrackingEventsListDto(allEvents)
    }
}
