/*
 * Converts a TrackingEventsRequest to and from any kotlinx.serialization format as a structure
 * with one element, events. Both reading and writing take the list serializer lazily from
 * TrackingEventsRequest.serializers, so the two directions always use the same element serializer.
 * When decoding, the serializer records which elements it saw in a bit mask and passes that mask,
 * with the list, to the TrackingEventsRequest constructor.
 */
package link.tracking;

import java.util.List;

import kotlin.Lazy;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class TrackingEventsRequestSerializer implements GeneratedSerializer<TrackingEventsRequest> {
    public static final TrackingEventsRequestSerializer instance = new TrackingEventsRequestSerializer();
    private static final SerialDescriptor descriptor;

    static {
        // The descriptor declares one element; passing false marks events as not optional.
        PluginGeneratedSerialDescriptor pluginDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.link.tracking.TrackingEventsRequest",
                instance, 1);
        pluginDescriptor.addElement("events", false);
        descriptor = pluginDescriptor;
    }

    @Override
    public final KSerializer<?>[] childSerializers() {
        return new KSerializer[]{(KSerializer)TrackingEventsRequest.serializers[0].getValue()};
    }

    @Override
    public final TrackingEventsRequest deserialize(final Decoder decoder) {
        List events;
        int seenElements;
        SerialDescriptor serialDescriptor = TrackingEventsRequestSerializer.descriptor;
        CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
        Lazy[] serializers = TrackingEventsRequest.serializers;
        List decodedEvents = null;
        // Formats that decode sequentially supply elements in declared order, so index 0 is read
        // directly and marked as seen without looking up indices.
        if(compositeDecoder.decodeSequentially()) {
            events = (List)compositeDecoder.decodeSerializableElement(serialDescriptor, 0, (DeserializationStrategy)serializers[0].getValue(), null);
            seenElements = 1;
        }
        else {
            seenElements = 0;
            boolean decoding = true;
            while(true) {
                while(decoding) {
                    int index = compositeDecoder.decodeElementIndex(serialDescriptor);
                    // An index of -1 means the structure has no more elements. Index 0 is events,
                    // and any other index is an unknown field that ends decoding with an
                    // exception.
                    if(index == -1) {
                        decoding = false;
                    }
                    else if(index == 0) {
                        decodedEvents = (List)compositeDecoder.decodeSerializableElement(serialDescriptor, 0, (DeserializationStrategy)serializers[0].getValue(), decodedEvents);
                        // Bit 0 records that events was seen. For an empty object the loop ends at
                        // once, so the mask stays 0 and events stays null.
                        seenElements |= 1;
                    }
                    else {
                        throw new UnknownFieldException(index);
                    }
                }
                break;
            }
            events = decodedEvents;
        }
        compositeDecoder.endStructure(serialDescriptor);
        return new TrackingEventsRequest(seenElements, events);
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return TrackingEventsRequestSerializer.descriptor;
    }

    @Override
    public final void serialize(final Encoder encoder, final TrackingEventsRequest value) {
        SerialDescriptor serialDescriptor = TrackingEventsRequestSerializer.descriptor;
        CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
        // The events element is written on every call, using the same lazily taken serializer that
        // reading uses.
        compositeEncoder.encodeSerializableElement(serialDescriptor, 0, (SerializationStrategy)TrackingEventsRequest.serializers[0].getValue(), value.events);
        compositeEncoder.endStructure(serialDescriptor);
    }
}
