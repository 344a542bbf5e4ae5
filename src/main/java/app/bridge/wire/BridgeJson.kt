/*
 * A single shared Json configuration used for every bridge message.
 */
package app.bridge.wire

import kotlinx.serialization.json.Json

/**
 * The Json for every message between the SDK and Unity. A request from Unity may carry fields that
 * the SDK does not read, so unknown keys are ignored.
 */
val BridgeJson: Json = Json {
    ignoreUnknownKeys = true
}
