/*
 * Converts BridgeLogPayload, made of four required string elements (level, tag, message and
 * timestamp), to and from a kotlinx.serialization format through a shared INSTANCE and a static
 * descriptor. Decoding fills the four strings in either fixed order or by index and passes a
 * presence bitmask to the constructor. Encoding writes all four in index order and leaves none
 * out.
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

public final class BridgeLogPayloadSerializer implements GeneratedSerializer<BridgeLogPayload> {
    public static final BridgeLogPayloadSerializer INSTANCE;
    private static final SerialDescriptor descriptor;

    static {
        BridgeLogPayloadSerializer serializer = new BridgeLogPayloadSerializer();
        INSTANCE = serializer;
        PluginGeneratedSerialDescriptor pluginDesc =
            new PluginGeneratedSerialDescriptor("co.gartelor.link.bridge.BridgeLogPayload", serializer, 4);
        // All four elements are required (false), and the order of these calls fixes their indices
        // 0 to 3.
        pluginDesc.addElement("level", false);
        pluginDesc.addElement("tag", false);
        pluginDesc.addElement("message", false);
        pluginDesc.addElement("timestamp", false);
        descriptor = pluginDesc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] serializers =
            new KSerializer[4];
        // One string serializer instance fills all four slots, since every element is a plain
        // string.
        StringSerializer strSer = StringSerializer.INSTANCE;
        serializers[0] = strSer;
        serializers[1] = strSer;
        serializers[2] = strSer;
        serializers[3] = strSer;
        return serializers;
    }

    @Override
    public final BridgeLogPayload deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder cmpDec = decoder.beginStructure(desc);
        String level = null;
        String tag = null;
        String message = null;
        String timestamp = null;
        // Bit i set means element i was read. For example, input with only level and message gives
        // 0x1 | 0x4 = 0x5 and leaves tag and timestamp null.
        int paramCount = 0;
        boolean continueDecode;
        // Sequential formats supply all four elements in order, so the mask ends at 0xF.
        if (cmpDec.decodeSequentially()) {
            level = cmpDec.decodeStringElement(desc, 0);
            paramCount |= 0x1;

            tag = cmpDec.decodeStringElement(desc, 1);
            paramCount |= 0x2;

            message = cmpDec.decodeStringElement(desc, 2);
            paramCount |= 0x4;

            timestamp = cmpDec.decodeStringElement(desc, 3);
            paramCount |= 0x8;

            continueDecode = false;
        } else {
            continueDecode = true;
        }

        // On the indexed path elements may arrive in any order. -1 stops the loop, and an index
        // above 3 raises UnknownFieldException.
        while (continueDecode) {
            int fieldIndex = cmpDec.decodeElementIndex(desc);
            switch (fieldIndex) {
                case -1:
                    continueDecode = false;
                    break;
                case 0:
                    level = cmpDec.decodeStringElement(desc, 0);
                    paramCount |= 0x1;
                    break;
                case 1:
                    tag = cmpDec.decodeStringElement(desc, 1);
                    paramCount |= 0x2;
                    break;
                case 2:
                    message = cmpDec.decodeStringElement(desc, 2);
                    paramCount |= 0x4;
                    break;
                case 3:
                    timestamp = cmpDec.decodeStringElement(desc, 3);
                    paramCount |= 0x8;
                    break;
                default:
                    throw new UnknownFieldException(fieldIndex);
            }
        }

        // The structure is closed only after the loop has consumed every element.
        cmpDec.endStructure(desc);
        return new BridgeLogPayload(
                paramCount,
                level,
                tag,
                message,
                timestamp
        );
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, BridgeLogPayload value) {
        SerialDescriptor desc = descriptor;
        CompositeEncoder cmpEnc = encoder.beginStructure(desc);
        // Every element is required, so each is written unconditionally, in the same index order
        // as the descriptor.
        cmpEnc.encodeStringElement(desc, 0, value.level);
        cmpEnc.encodeStringElement(desc, 1, value.tag);
        cmpEnc.encodeStringElement(desc, 2, value.message);
        cmpEnc.encodeStringElement(desc, 3, value.timestamp);
        cmpEnc.endStructure(desc);
    }
}
