/*
 * Supplies the serializer for TrackingEventsListDto by delegating to that class's own companion.
 */
package link.tracking;

import kotlinx.serialization.KSerializer;

public final class TrackingEventsListCompanion {
    public final KSerializer<TrackingEventsListDto> serializer() {
        return TrackingEventsListDto.Companion.serializer();
    }
}
