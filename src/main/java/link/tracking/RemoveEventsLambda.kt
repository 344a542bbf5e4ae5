/*
 * Returns a new event list that keeps, in order, every event whose id is not in the given set; ids
 * that match no event are ignored.
 */
package link.tracking

internal class RemoveEventsLambda(private val ids: Set<String>) {
    suspend operator fun invoke(state: TrackingEventsListDto): TrackingEventsListDto {
               val undeletedEvents = mutableListOf<TrackingEvent>()
                for (event in state.events) {
                    if (!ids.contains(event.id)) {
                        undeletedEvents.add(event)
                    }
                }
                return TrackingEventsListDto(
                    events = undeletedEvents,
                )
    }

}
