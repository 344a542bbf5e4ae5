package link.tracking

import kotlinx.serialization.json.JsonObject

/**
 * A tracked event: its [name] (the event type sent to the server) and its payload. Events override
 * [properties]; one whose payload is built otherwise overrides [toJsonPayload].
 */
abstract class LinkMessage(val name: String) {

    /** The event type; the same as [name]. */
    val eventName: String get() = name

    /** The event's properties; none unless the event overrides it. */
    open val properties: JsonObject get() = JsonObject(emptyMap())

    /** The payload sent with the event. */
    open fun toJsonPayload(): JsonObject = properties

    /** The payload the tracker queues with the event. */
    fun toJson(): JsonObject = toJsonPayload()
}
