package app.bridge.wire

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The single-field shape {"screen": ...} Unity gets in OnScreenPresented.
 */
@Serializable
data class BridgeRequest(
    val screen: String,
)

/** The serializer that [BridgeRequestCompanion] hands out: the plugin's own for [BridgeRequest]. */
object BridgeRequestSerializer : KSerializer<BridgeRequest> by BridgeRequest.serializer()
