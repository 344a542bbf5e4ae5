/*
 * Reads and writes the linked-account response as a five-element structure, using indices 0–4 for
 * linkedAt, featureFlags, offer, rewardHubUrl and offerUrl. The descriptor fixes the names, order
 * and optionality of those elements, childSerializers gives one serializer per index, and
 * deserialize and serialize both use the same indices. Decoding marks each element it reads as a
 * bit in a mask, then requires bits 0 and 2 and fills in FeatureFlags() when bit 1 is clear.
 * Encoding always writes the required elements but writes an optional one only when the format
 * asks for defaults or the value is not its default.
 */
package app.linking.availability

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Serializer for [LinkedResponse]; `featureFlags`, `rewardHubUrl` and `offerUrl` may be absent.
 */
internal object LinkedSerializer : GeneratedSerializer<LinkedResponse> {

    /**
     * The order of the addElement calls sets the indices used throughout this object, and the
     * count 5 must match the number of calls.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "co.gartelor.link.linking.availability.LinkAvailabilityResponse.Linked", this, 5,
        ).apply {
            addElement("linkedAt", isOptional = false)
            addElement("featureFlags", isOptional = true)
            addElement("offer", isOptional = false)
            addElement("rewardHubUrl", isOptional = true)
            addElement("offerUrl", isOptional = true)
        }

    /**
     * Each array position matches a descriptor index, and the two URL slots use the nullable
     * string serializer so that an explicit null decodes.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            StringSerializer,
            FeatureFlags.serializer(),
            Offer.serializer(),
            StringSerializer.nullable,
            StringSerializer.nullable,
        )

    override fun deserialize(decoder: Decoder): LinkedResponse {
        val descriptor = descriptor
        val input = decoder.beginStructure(descriptor)
        var linkedAt: String? = null
        var featureFlags: FeatureFlags? = null
        var offer: Offer? = null
        var rewardHubUrl: String? = null
        var offerUrl: String? = null
        // Bit n is set once element n is read; reading only linkedAt and offer gives 1 or 4 = 5.
        var seen = 0

        // In sequential mode the format supplies all five elements in index order without index
        // lookups, so every bit is marked: 31 is bits 0 through 4.
        if (input.decodeSequentially()) {
            linkedAt = input.decodeStringElement(descriptor, 0)
            featureFlags = input.decodeSerializableElement(descriptor, 1, FeatureFlags.serializer(), null)
            offer = input.decodeSerializableElement(descriptor, 2, Offer.serializer(), null)
            rewardHubUrl = input.decodeNullableSerializableElement(descriptor, 3, StringSerializer, null)
            offerUrl = input.decodeNullableSerializableElement(descriptor, 4, StringSerializer, null)
            seen = 31
        } else {
            var going = true
            while (going) {
                // Keys may arrive in any order, and each one stores its value and sets its bit; a
                // repeated key passes the earlier value back in as the old value.
                when (val i = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> going = false
                    0 -> {
                        linkedAt = input.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        featureFlags = input.decodeSerializableElement(descriptor, 1, FeatureFlags.serializer(), featureFlags)
                        seen = seen or 2
                    }
                    2 -> {
                        offer = input.decodeSerializableElement(descriptor, 2, Offer.serializer(), offer)
                        seen = seen or 4
                    }
                    3 -> {
                        rewardHubUrl = input.decodeNullableSerializableElement(descriptor, 3, StringSerializer, rewardHubUrl)
                        seen = seen or 8
                    }
                    4 -> {
                        offerUrl = input.decodeNullableSerializableElement(descriptor, 4, StringSerializer, offerUrl)
                        seen = seen or 16
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }

        input.endStructure(descriptor)
        // linkedAt (bit 0) and offer (bit 2) are required
        if (seen and 5 != 5) {
            // With seen = 1 (only linkedAt), bit 2 is clear, so offer is reported as missing
            // against the mask 5.
            throwMissingFieldException(seen, 5, descriptor)
        }
        // The !! on linkedAt and offer depends on the check above; absent URLs stay null while
        // absent featureFlags becomes FeatureFlags().
        return LinkedResponse(
            linkedAt = linkedAt!!,
            featureFlags = if (seen and 2 == 0) FeatureFlags() else featureFlags!!,
            offer = offer!!,
            rewardHubUrl = rewardHubUrl,
            offerUrl = offerUrl,
        )
    }

    override fun serialize(encoder: Encoder, value: LinkedResponse) {
        val descriptor = descriptor
        val output = encoder.beginStructure(descriptor)
        // Elements are written in index order, with linkedAt and offer always written.
        output.encodeStringElement(descriptor, 0, value.linkedAt)
        // featureFlags equal to FeatureFlags() is left out unless defaults are requested; decoding
        // restores that same value, so the round trip keeps it.
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.featureFlags != FeatureFlags()) {
            output.encodeSerializableElement(descriptor, 1, FeatureFlags.serializer(), value.featureFlags)
        }
        output.encodeSerializableElement(descriptor, 2, Offer.serializer(), value.offer)
        // A null URL is left out unless defaults are requested, and when it is written it encodes
        // as an explicit null.
        if (output.shouldEncodeElementDefault(descriptor, 3) || value.rewardHubUrl != null) {
            output.encodeNullableSerializableElement(descriptor, 3, StringSerializer, value.rewardHubUrl)
        }
        if (output.shouldEncodeElementDefault(descriptor, 4) || value.offerUrl != null) {
            output.encodeNullableSerializableElement(descriptor, 4, StringSerializer, value.offerUrl)
        }
        output.endStructure(descriptor)
    }
}
