/*
 * Holds the OnLinkCompleted payload: one constructor is used to write it, and the other takes the
 * serializer's bitmask.
 */
package app.bridge.wire;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

/** The OnLinkCompleted message, {"linkedAt": ...}, written by {@link BridgeLinkCompletedResponseSerializer}. */
@Serializable(with = BridgeLinkCompletedResponseSerializer.class)
public final class BridgeLinkCompletedResponse {
    public static final BridgeLinkCompletedResponseCompanion Companion = new BridgeLinkCompletedResponseCompanion();

    public final String linkedAt;

    /**
     * Used when the SDK writes the message; it performs no check.
     */
    public BridgeLinkCompletedResponse(String linkedAt) {
        this.linkedAt = linkedAt;
    }

    /** The serializer's constructor: bit 0 of {@code seen} is set when linkedAt was read. */
    public BridgeLinkCompletedResponse(int seen, String linkedAt) {
        // A decoded message without linkedAt fails here with a missing-field exception.
        if ((seen & 0x1) != 0x1) {
            PluginExceptionsKt.throwMissingFieldException(seen, 0x1, BridgeLinkCompletedResponseSerializer.INSTANCE.getDescriptor());
        }
        this.linkedAt = linkedAt;
    }
}
