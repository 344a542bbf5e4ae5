package app.bridge.wire;

import kotlinx.serialization.KSerializer;

/** Plugin-generated companion — exposes the {@code .serializer()} accessor. */
public final class BridgeStatusResponseCompanion {
    /** Generated serializer accessor. */
    public final KSerializer<BridgeStatusResponse> serializer() {
        // Returns the single shared instance, so every call yields the same serializer object.
        return BridgeStatusResponseSerializer.INSTANCE;
    }
}
