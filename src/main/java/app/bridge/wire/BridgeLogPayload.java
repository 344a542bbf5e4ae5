/*
 * Holds one OnNativeLog payload, built by the SDK when sending. The mask constructor serves
 * decoding, and in that case all four fields are required.
 */
package app.bridge.wire;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

/**
 * One line of the SDK's log sent to Unity as OnNativeLog, written by {@link BridgeLogPayloadSerializer}.
 */
@Serializable(with = BridgeLogPayloadSerializer.class)
public final class BridgeLogPayload {
    public static final BridgeLogPayloadCompanion Companion = new BridgeLogPayloadCompanion();

    public final String level;
    public final String tag;
    public final String message;
    public final String timestamp;

    /**
     * Used when sending; any of the four values may be passed as given, with no check.
     */
    public BridgeLogPayload(String level, String tag, String message, String timestamp) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.timestamp = timestamp;
    }

    /** The serializer's constructor: bit i of {@code seen} is set when element i was read. */
    public BridgeLogPayload(int seen, String level, String tag, String message, String timestamp) {
        // 0xF covers elements 0 to 3. Example: seen = 0x7 (timestamp missing) throws, while 0xF
        // passes.
        if ((seen & 0xF) != 0xF) {
            PluginExceptionsKt.throwMissingFieldException(seen, 0xF, BridgeLogPayloadSerializer.INSTANCE.getDescriptor());
        }
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.timestamp = timestamp;
    }
}
