/*
 * Converts BridgeLinkCompletedResponse, whose only element is the required string linkedAt, to and
 * from a kotlinx.serialization format through a shared INSTANCE and a static descriptor. Decoding
 * takes either the sequential path or the indexed path and passes a one-bit presence mask to the
 * constructor.
 */
package app.bridge.wire;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

public final class BridgeLinkCompletedResponseSerializer implements GeneratedSerializer<BridgeLinkCompletedResponse> {
    public static final BridgeLinkCompletedResponseSerializer INSTANCE;
    private static final SerialDescriptor descriptor;

    static {
        BridgeLinkCompletedResponseSerializer serializer = new BridgeLinkCompletedResponseSerializer();
        INSTANCE = serializer;
        PluginGeneratedSerialDescriptor pluginDesc =
            new PluginGeneratedSerialDescriptor("co.gartelor.link.bridge.BridgeLinkCompletedResponse", serializer, 1);
        // false marks linkedAt as required, and it is element index 0 everywhere below.
        pluginDesc.addElement("linkedAt", false);
        descriptor = pluginDesc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // This single entry matches element 0, and the descriptor reads its element descriptor
        // from it.
        KSerializer[] serializers =
            new KSerializer[1];
        serializers[0] = StringSerializer.INSTANCE;
        return serializers;
    }

    @Override
    public final BridgeLinkCompletedResponse deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder cmpDec = decoder.beginStructure(desc);
        String linkedAt = null;
        // This is a bitmask, not a count. It is 0x1 if linkedAt was read, and stays 0 if the input
        // held no elements, in which case linkedAt stays null.
        int paramCount = 0;
        boolean continueDecode;
        if (cmpDec.decodeSequentially()) {
            linkedAt = cmpDec.decodeStringElement(desc, 0);
            paramCount |= 0x1;
            continueDecode = false;
        } else {
            continueDecode = true;
        }

        // On the indexed path, -1 ends the structure, 0 reads linkedAt (a repeat overwrites it),
        // and any other index raises UnknownFieldException.
        while (continueDecode) {
            int fieldIndex = cmpDec.decodeElementIndex(desc);
            switch (fieldIndex) {
                case -1:
                    continueDecode = false;
                    break;
                case 0:
                    linkedAt = cmpDec.decodeStringElement(desc, 0);
                    paramCount |= 0x1;
                    break;
                default:
                    throw new UnknownFieldException(fieldIndex);
            }
        }

        cmpDec.endStructure(desc);
        return new BridgeLinkCompletedResponse(
                paramCount,
                linkedAt
        );
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, BridgeLinkCompletedResponse value) {
        SerialDescriptor desc = descriptor;
        CompositeEncoder cmpEnc = encoder.beginStructure(desc);
        // linkedAt is always written because it has no default that could be left out.
        cmpEnc.encodeStringElement(desc, 0, value.linkedAt);
        cmpEnc.endStructure(desc);
    }
}
