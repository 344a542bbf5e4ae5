/*
 * Converts BridgeInitializeRequest to and from a kotlinx.serialization format through one shared
 * INSTANCE and a static descriptor of eight named elements. deserialize reads the elements either
 * in fixed order or by index, and records each element it reads in a bitmask. serialize always
 * writes integrationKey and writes the other seven only when they differ from their defaults or
 * the encoder asks for defaults. Element indices 0 to 7 must match across the descriptor,
 * childSerializers, deserialize and serialize.
 */
package app.bridge.wire;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

public final class BridgeInitializeRequestSerializer implements GeneratedSerializer<BridgeInitializeRequest> {
    public static final BridgeInitializeRequestSerializer INSTANCE;
    private static final SerialDescriptor descriptor;

    static {
        // INSTANCE is assigned before the descriptor is built, and the descriptor is given this
        // same instance so it can ask it for child serializers.
        BridgeInitializeRequestSerializer serializer = new BridgeInitializeRequestSerializer();
        INSTANCE = serializer;
        PluginGeneratedSerialDescriptor pluginDesc =
            new PluginGeneratedSerialDescriptor("co.gartelor.link.bridge.BridgeInitializeRequest", serializer, 8);
        // The order of the addElement calls fixes the element indices used below. false marks
        // integrationKey as required, and true marks the other seven as optional.
        pluginDesc.addElement("integrationKey", false);
        pluginDesc.addElement("gaid", true);
        pluginDesc.addElement("asid", true);
        pluginDesc.addElement("oaid", true);
        pluginDesc.addElement("adid", true);
        pluginDesc.addElement("afid", true);
        pluginDesc.addElement("accountId", true);
        pluginDesc.addElement("notificationsPollingIntervalSec", true);
        descriptor = pluginDesc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Entry i must be the serializer for element i, because the descriptor takes its element
        // descriptors from this array. Slots 1 to 6 wrap the string serializer as nullable since
        // those fields accept null; slots 0 and 7 do not.
        KSerializer[] serializers =
            new KSerializer[8];
        StringSerializer strSer = StringSerializer.INSTANCE;
        serializers[0] = strSer;
        serializers[1] = BuiltinSerializersKt.getNullable(strSer);
        serializers[2] = BuiltinSerializersKt.getNullable(strSer);
        serializers[3] = BuiltinSerializersKt.getNullable(strSer);
        serializers[4] = BuiltinSerializersKt.getNullable(strSer);
        serializers[5] = BuiltinSerializersKt.getNullable(strSer);
        serializers[6] = BuiltinSerializersKt.getNullable(strSer);
        serializers[7] = IntSerializer.INSTANCE;
        return serializers;
    }

    @Override
    public final BridgeInitializeRequest deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder cmpDec = decoder.beginStructure(desc);
        String integrationKey = null;
        String gaid = null;
        String asid = null;
        String oaid = null;
        String adid = null;
        String afid = null;
        String accountId = null;
        // pollingInterval stays 0 if element 7 never arrives, and only the bitmask tells that case
        // apart from a decoded 0.
        int pollingInterval = 0;
        // This is a bitmask, not a count: bit i (1 << i) is set when element i is read. For
        // example, input holding only integrationKey and asid gives 0x1 | 0x4 = 0x5.
        int paramCount = 0;
        boolean continueDecode;
        // Formats that report sequential decoding deliver all eight elements in index order, so
        // each is read once with no index lookup and the mask ends at 0xFF.
        if (cmpDec.decodeSequentially()) {
            integrationKey = cmpDec.decodeStringElement(desc, 0);
            paramCount |= 0x1;

            // null is passed as the previous value because nothing has been read for this element
            // yet.
            gaid = cmpDec.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, null);
            paramCount |= 0x2;

            asid = cmpDec.decodeNullableSerializableElement(desc, 2, StringSerializer.INSTANCE, null);
            paramCount |= 0x4;

            oaid = cmpDec.decodeNullableSerializableElement(desc, 3, StringSerializer.INSTANCE, null);
            paramCount |= 0x8;

            adid = cmpDec.decodeNullableSerializableElement(desc, 4, StringSerializer.INSTANCE, null);
            paramCount |= 0x10;

            afid = cmpDec.decodeNullableSerializableElement(desc, 5, StringSerializer.INSTANCE, null);
            paramCount |= 0x20;

            accountId = cmpDec.decodeNullableSerializableElement(desc, 6, StringSerializer.INSTANCE, null);
            paramCount |= 0x40;

            pollingInterval = cmpDec.decodeIntElement(desc, 7);
            paramCount |= 0x80;

            continueDecode = false;
        } else {
            continueDecode = true;
            paramCount = 0;
        }

        // On this path elements may come in any order or be absent. decodeElementIndex returns -1
        // when the structure ends, and any index above 7 raises UnknownFieldException.
        while (continueDecode) {
            int fieldIndex = cmpDec.decodeElementIndex(desc);
            switch (fieldIndex) {
                case -1:
                    continueDecode = false;
                    break;
                case 0:
                    integrationKey = cmpDec.decodeStringElement(desc, 0);
                    paramCount |= 0x1;
                    break;
                case 1:
                    // The current value is passed as the previous one, so a repeated key is
                    // decoded with the earlier value available instead of null.
                    gaid = cmpDec.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, gaid);
                    paramCount |= 0x2;
                    break;
                case 2:
                    asid = cmpDec.decodeNullableSerializableElement(desc, 2, StringSerializer.INSTANCE, asid);
                    paramCount |= 0x4;
                    break;
                case 3:
                    oaid = cmpDec.decodeNullableSerializableElement(desc, 3, StringSerializer.INSTANCE, oaid);
                    paramCount |= 0x8;
                    break;
                case 4:
                    adid = cmpDec.decodeNullableSerializableElement(desc, 4, StringSerializer.INSTANCE, adid);
                    paramCount |= 0x10;
                    break;
                case 5:
                    afid = cmpDec.decodeNullableSerializableElement(desc, 5, StringSerializer.INSTANCE, afid);
                    paramCount |= 0x20;
                    break;
                case 6:
                    accountId = cmpDec.decodeNullableSerializableElement(desc, 6, StringSerializer.INSTANCE, accountId);
                    paramCount |= 0x40;
                    break;
                case 7:
                    pollingInterval = cmpDec.decodeIntElement(desc, 7);
                    paramCount |= 0x80;
                    break;
                default:
                    throw new UnknownFieldException(fieldIndex);
            }
        }

        cmpDec.endStructure(desc);
        // The bitmask is passed first, so the constructor receives which of the eight elements
        // were present along with their values.
        return new BridgeInitializeRequest(
                paramCount,
                integrationKey,
                gaid,
                asid,
                oaid,
                adid,
                afid,
                accountId,
                pollingInterval
        );
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, BridgeInitializeRequest value) {
        SerialDescriptor desc = descriptor;
        CompositeEncoder cmpEnc = encoder.beginStructure(desc);
        cmpEnc.encodeStringElement(desc, 0, value.integrationKey);
        // A null optional string is left out entirely unless the encoder asks for defaults, so an
        // absent element and a null one read back the same way.
        if (cmpEnc.shouldEncodeElementDefault(desc, 1) || value.gaid != null) {
            cmpEnc.encodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, value.gaid);
        }
        if (cmpEnc.shouldEncodeElementDefault(desc, 2) || value.asid != null) {
            cmpEnc.encodeNullableSerializableElement(desc, 2, StringSerializer.INSTANCE, value.asid);
        }
        if (cmpEnc.shouldEncodeElementDefault(desc, 3) || value.oaid != null) {
            cmpEnc.encodeNullableSerializableElement(desc, 3, StringSerializer.INSTANCE, value.oaid);
        }
        if (cmpEnc.shouldEncodeElementDefault(desc, 4) || value.adid != null) {
            cmpEnc.encodeNullableSerializableElement(desc, 4, StringSerializer.INSTANCE, value.adid);
        }
        if (cmpEnc.shouldEncodeElementDefault(desc, 5) || value.afid != null) {
            cmpEnc.encodeNullableSerializableElement(desc, 5, StringSerializer.INSTANCE, value.afid);
        }
        if (cmpEnc.shouldEncodeElementDefault(desc, 6) || value.accountId != null) {
            cmpEnc.encodeNullableSerializableElement(desc, 6, StringSerializer.INSTANCE, value.accountId);
        }
        // 30 is the field's default; it is written only when it differs or defaults are encoded
        if (cmpEnc.shouldEncodeElementDefault(desc, 7) || value.notificationsPollingIntervalSec != 30) {
            cmpEnc.encodeIntElement(desc, 7, value.notificationsPollingIntervalSec);
        }
        // endStructure pairs with the beginStructure above and must come after the last element is
        // written.
        cmpEnc.endStructure(desc);
    }
}
