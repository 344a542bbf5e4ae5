/*
 * Holds the initialize request decoded by BridgeInitializeRequestSerializer, whose decoder passes
 * a bitmask of the elements it read. The constructor turns that mask into the missing-field and
 * default rules.
 */
package app.bridge.wire;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

/**
 * The request Unity sends to GartelorLinkBridge.initialize, read by
 * {@link BridgeInitializeRequestSerializer}. Only integrationKey is required; an id that is absent
 * stays null and an absent polling interval is 30.
 */
@Serializable(with = BridgeInitializeRequestSerializer.class)
public final class BridgeInitializeRequest {
    public static final BridgeInitializeRequestCompanion Companion = new BridgeInitializeRequestCompanion();

    public final String integrationKey;
    public final String gaid;
    public final String asid;
    public final String oaid;
    public final String adid;
    public final String afid;
    public final String accountId;
    public final int notificationsPollingIntervalSec;

    /** The serializer's constructor: bit i of {@code seen} is set when element i was read. */
    public BridgeInitializeRequest(int seen, String integrationKey, String gaid, String asid, String oaid,
                                   String adid, String afid, String accountId, int notificationsPollingIntervalSec) {
        // Bit 0x1 is element 0, integrationKey; without it, decoding fails with a missing-field
        // exception.
        if ((seen & 0x1) != 0x1) {
            PluginExceptionsKt.throwMissingFieldException(seen, 0x1, BridgeInitializeRequestSerializer.INSTANCE.getDescriptor());
        }
        this.integrationKey = integrationKey;
        this.gaid = gaid;
        this.asid = asid;
        this.oaid = oaid;
        this.adid = adid;
        this.afid = afid;
        this.accountId = accountId;
        // Bit 0x80 is element 7, the interval. Example: seen = 0x41 (integrationKey and accountId
        // read) gives 30, whatever value was passed.
        this.notificationsPollingIntervalSec = (seen & 0x80) == 0 ? 30 : notificationsPollingIntervalSec;
    }
}
