/*
 * Converts BridgeNotificationIdsRequest, whose only element is the required notificationIds, to
 * and from a kotlinx.serialization format. The serializer for that element is not fixed here; it
 * comes from BridgeNotificationIdsRequest.serializers, an array of Lazy values. childSerializers,
 * deserialize and serialize therefore all resolve the same serializer through getValue, which
 * computes it on first use.
 */
package app.bridge.wire;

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

public final class BridgeNotificationIdsRequestSerializer implements GeneratedSerializer<BridgeNotificationIdsRequest> {
    public static final BridgeNotificationIdsRequestSerializer INSTANCE;
    private static final SerialDescriptor descriptor;

    static {
        BridgeNotificationIdsRequestSerializer serializer = new BridgeNotificationIdsRequestSerializer();
        INSTANCE = serializer;
        PluginGeneratedSerialDescriptor pluginDesc =
            new PluginGeneratedSerialDescriptor("co.gartelor.link.bridge.BridgeNotificationIdsRequest", serializer, 1);
        pluginDesc.addElement("notificationIds", false);
        descriptor = pluginDesc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] serializers =
            new KSerializer[1];
        // Slot 0 of the Lazy array supplies the serializer for element 0. The cast is needed
        // because the array is untyped.
        serializers[0] = (KSerializer) BridgeNotificationIdsRequest.serializers[0].getValue();
        return serializers;
    }

    @Override
    public final BridgeNotificationIdsRequest deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder cmpDec = decoder.beginStructure(desc);

        // This local alias of the Lazy array lets both decoding paths use the same serializer for
        // element 0.
        Lazy[] objArr = BridgeNotificationIdsRequest.serializers;
        // The value is held as Object because the lazy serializer is untyped. It is cast to List
        // only when the request is built, so the decoded value must be a List.
        Object obj = null;
        int paramCount = 0;
        boolean continueDecode;
        if (cmpDec.decodeSequentially()) {
            obj = cmpDec.decodeSerializableElement(desc, 0, (DeserializationStrategy) objArr[0].getValue(), null);
            paramCount |= 0x1;
            continueDecode = false;
        } else {
            continueDecode = true;
        }

        while (continueDecode) {
            int fieldIndex = cmpDec.decodeElementIndex(desc);
            switch (fieldIndex) {
                case -1:
                    continueDecode = false;
                    break;
                case 0:
                    // The earlier value is passed as the previous one, so a repeated
                    // notificationIds key is decoded with the prior value available to the
                    // decoder.
                    obj = cmpDec.decodeSerializableElement(desc, 0, (DeserializationStrategy) objArr[0].getValue(), obj);
                    paramCount |= 0x1;
                    break;
                default:
                    // No index other than 0 belongs to this type.
                    throw new UnknownFieldException(fieldIndex);
            }
        }

        cmpDec.endStructure(desc);
        return new BridgeNotificationIdsRequest(
                paramCount,
                (List) obj
        );
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, BridgeNotificationIdsRequest value) {
        SerialDescriptor desc = descriptor;
        CompositeEncoder cmpEnc = encoder.beginStructure(desc);
        Lazy[] objArr = BridgeNotificationIdsRequest.serializers;
        // notificationIds has no default, so it is always written, using the same lazily resolved
        // serializer that reading uses.
        cmpEnc.encodeSerializableElement(desc, 0, (SerializationStrategy) objArr[0].getValue(), value.notificationIds);
        cmpEnc.endStructure(desc);
    }
}
