package app.bridge.wire;

import kotlinx.serialization.KSerializer;

/** Plugin-generated companion — exposes the {@code .serializer()} accessor. */
public final class BridgeNotificationIdsRequestCompanion {
    /** Generated serializer accessor. */
    public final KSerializer<BridgeNotificationIdsRequest> serializer() {
        // Returns the single shared instance, so every call yields the same serializer object
        // across calls.
        return BridgeNotificationIdsRequestSerializer.INSTANCE;
    }
}
