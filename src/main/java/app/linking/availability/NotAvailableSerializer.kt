/*
 * Hand-written serializer for NotAvailableResponse with a single optional string element,
 * "reason", at index 0. Serialization writes reason unless it equals "unknown" and the format
 * skips defaults. Deserialization accepts either sequential or indexed element order and
 * substitutes "unknown" when the field is absent, so both directions treat "unknown" as the
 * default.
 */
package app.linking.availability

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object NotAvailableSerializer : GeneratedSerializer<NotAvailableResponse>
{
	override val descriptor: SerialDescriptor =
		buildClassSerialDescriptor("co.gartelor.link.linking.availability.LinkAvailabilityResponse.NotAvailable") {
			element<String>("reason", isOptional = true)
		}

	override fun serialize(encoder: Encoder, value: NotAvailableResponse)
	{
		encoder.beginStructure(descriptor)
			.apply {
				// "unknown" is the serialized default and is omitted unless defaults are encoded
				if (shouldEncodeElementDefault(descriptor, 0) || value.reason != "unknown") {
					encodeStringElement(descriptor, 0, value.reason)
				}
				endStructure(descriptor)
				
			}
	}

	override fun deserialize(decoder: Decoder): NotAvailableResponse
	{
		var reason: String? = null
		
		decoder.beginStructure(descriptor)
			.apply {
				// In sequential mode, index 0 is read directly without asking for indices, which
				// matches the single-element descriptor.
				if (decodeSequentially())
					reason = decodeStringElement(descriptor, 0)
				else
					while (true)
						// Any index other than 0 throws, since the descriptor declares only
						// reason.
						when(val idx = decodeElementIndex(descriptor))
						{
							CompositeDecoder.DECODE_DONE -> break
							0 -> reason = decodeStringElement(descriptor, 0)
							else -> throw SerializationException("An unknown field for index $idx")
						}
				endStructure(descriptor)
			}
		
		return NotAvailableResponse(
			reason = reason ?: "unknown"
		)
	}
	
	override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer())
}
