/*
 * Supplies the one shared TrackingEventsRequestSerializer as the serializer for
 * TrackingEventsRequest.
 */
package link.tracking;

import kotlinx.serialization.KSerializer;

public final class TrackingEventsRequestCompanion {
    public final KSerializer<TrackingEventsRequest> serializer() {
        return TrackingEventsRequestSerializer.instance;
    }
}
