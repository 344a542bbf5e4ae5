/*
 * Holds the OnStatusChanged payload: the single-argument constructor serves writing, and the mask
 * constructor serves decoding.
 */
package app.bridge.wire;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

/** The OnStatusChanged message, {"status": ...}, written by {@link BridgeStatusResponseSerializer}. */
@Serializable(with = BridgeStatusResponseSerializer.class)
public final class BridgeStatusResponse {
    public static final BridgeStatusResponseCompanion Companion = new BridgeStatusResponseCompanion();

    public final String status;

    public BridgeStatusResponse(String status) {
        this.status = status;
    }

    /** The serializer's constructor: bit 0 of {@code seen} is set when status was read. */
    public BridgeStatusResponse(int seen, String status) {
        // Decoding without status throws a missing-field exception built from the serializer's
        // descriptor.
        if ((seen & 0x1) != 0x1) {
            PluginExceptionsKt.throwMissingFieldException(seen, 0x1, BridgeStatusResponseSerializer.INSTANCE.getDescriptor());
        }
        this.status = status;
    }
}
