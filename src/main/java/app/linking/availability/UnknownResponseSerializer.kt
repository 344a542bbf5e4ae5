/*
 * Fallback serializer for availability states: reading consumes the whole JSON value and throws it
 * away, then returns a not-available response built from its defaults. Writing always throws, so
 * this serializer can only decode.
 */
package app.linking.availability

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Reads a state whose status is missing or unknown as [NotAvailableResponse] with its default
 * reason "unknown_status"; the body's fields are skipped.
 */
object UnknownResponseSerializer : KSerializer<NotAvailableResponse> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("UnknownResponse")

    /**
     * The element is decoded, though unused, so the decoder moves past the whole value. The cast
     * throws ClassCastException when the decoder is not a JSON decoder.
     */
    override fun deserialize(decoder: Decoder): NotAvailableResponse {
        (decoder as JsonDecoder).decodeJsonElement()
        return NotAvailableResponse()
    }

    override fun serialize(encoder: Encoder, value: NotAvailableResponse) {
        throw UnsupportedOperationException("UnknownResponseSerializer is read-only")
    }
}
