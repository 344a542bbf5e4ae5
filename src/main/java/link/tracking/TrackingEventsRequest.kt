package link.tracking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Request body that sends the buffered events under a single "events" field.
 */
@Serializable(with = TrackingEventsRequestSerializer::class)
internal data class TrackingEventsRequest(
    @JvmField val events: List<TrackingEvent>,
) {
    /** Called by [TrackingEventsRequestSerializer]: bit 0 of [seen] is set when "events" was read. */
    constructor(seen: Int, events: List<TrackingEvent>?) :
        this(if (seen and 1 != 0) events!! else throw MissingFieldException("events", SERIAL_NAME))

    companion object {
        private const val SERIAL_NAME = "co.gartelor.link.tracking.TrackingEventsRequest"

        /** The element serializers, built on first use; [TrackingEventsRequestSerializer] reads them. */
        @JvmField
        val serializers: Array<Lazy<KSerializer<*>>> = arrayOf(lazy { ListSerializer(TrackingEvent.serializer()) })
    }
}
