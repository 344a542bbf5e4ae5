package app.bridge.wire;

import kotlinx.serialization.KSerializer;

/** Plugin-generated companion — exposes the {@code .serializer()} accessor. */
public final class BridgeLogPayloadCompanion {
    /** Generated serializer accessor. */
    public final KSerializer<BridgeLogPayload> serializer() {
        // Returns the single shared instance, so every call yields the same serializer object.
        return BridgeLogPayloadSerializer.INSTANCE;
    }
}
