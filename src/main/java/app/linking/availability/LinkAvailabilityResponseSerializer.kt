/*
 * Decodes a LinkAvailabilityResponse from JSON by loading the whole object first, choosing a
 * concrete subtype serializer from its "status" string, and then decoding that same element again
 * with the chosen serializer. Encoding is not supported and always throws.
 */
package app.linking.availability

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object LinkAvailabilityResponseSerializer : KSerializer<LinkAvailabilityResponse> {
	
	override val descriptor: SerialDescriptor =
		buildClassSerialDescriptor("LinkAvailabilityResponse")
	
	override fun deserialize(decoder: Decoder): LinkAvailabilityResponse {
		// The cast throws ClassCastException for non-JSON decoders, because the element lookahead
		// below needs JsonDecoder.
		decoder as JsonDecoder
		
		// JSON을 JsonElement로 로드
		val jsonElement = decoder.decodeJsonElement()
		
		// A missing status gives null and falls to the else branch; e.g. {"status":"linked"}
		// selects LinkedResponse.serializer().
		val status = jsonElement.jsonObject["status"]?.jsonPrimitive?.content
		
		return decoder.json.decodeFromJsonElement(
			deserializer = when (status) {
				"eligible" -> Eligible.serializer()
				"blocked" -> Blocked.serializer()
				"not_available" -> NotAvailableResponse.serializer()
				"linked" -> LinkedResponse.serializer()
				else -> UnknownResponseSerializer  // fallback 처리
			} as DeserializationStrategy<LinkAvailabilityResponse>,
			element = jsonElement
		)
	}
	
	override fun serialize(encoder: Encoder, value: LinkAvailabilityResponse) {
		// 직렬화 로직을 구현하지 않음
		throw UnsupportedOperationException("LinkAvailabilityResponseSerializer is read-only")
	}
}
