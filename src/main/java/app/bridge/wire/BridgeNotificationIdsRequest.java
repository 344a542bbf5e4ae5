/*
 * Holds the notification ids Unity sends. The static serializers array gives the decoder the list
 * serializer for element 0, and the mask constructor requires that element.
 */
package app.bridge.wire;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.StringSerializer;

/**
 * The ids Unity sends to GartelorLinkBridge.trackNotificationsShow, {"notificationIds": [...]},
 * read by {@link BridgeNotificationIdsRequestSerializer}.
 */
@Serializable(with = BridgeNotificationIdsRequestSerializer.class)
public final class BridgeNotificationIdsRequest {
    public static final BridgeNotificationIdsRequestCompanion Companion = new BridgeNotificationIdsRequestCompanion();

    /** The element serializers, by index: 0 is the string list of notificationIds. */
    public static final Lazy[] serializers = new Lazy[] {
        LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> BuiltinSerializersKt.ListSerializer(StringSerializer.INSTANCE))
    };

    public final List<String> notificationIds;

    /** The serializer's constructor: bit 0 of {@code seen} is set when notificationIds was read. */
    public BridgeNotificationIdsRequest(int seen, List<String> notificationIds) {
        // A request without notificationIds fails here; an empty array passes with bit 0 set.
        if ((seen & 0x1) != 0x1) {
            PluginExceptionsKt.throwMissingFieldException(seen, 0x1, BridgeNotificationIdsRequestSerializer.INSTANCE.getDescriptor());
        }
        this.notificationIds = notificationIds;
    }
}
