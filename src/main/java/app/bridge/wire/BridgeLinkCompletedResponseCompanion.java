package app.bridge.wire;

import kotlinx.serialization.KSerializer;

/** Plugin-generated companion — exposes the {@code .serializer()} accessor. */
public final class BridgeLinkCompletedResponseCompanion {
    /** Generated serializer accessor. */
    public final KSerializer<BridgeLinkCompletedResponse> serializer() {
        // Returns the single shared instance, so every call yields the same serializer object
        // across calls.
        return BridgeLinkCompletedResponseSerializer.INSTANCE;
    }
}
