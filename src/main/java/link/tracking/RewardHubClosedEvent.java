/*
 * Tracking message named link_reward_hub_closed with no properties. A shared instance is kept in
 * the instance field, and the public constructor still allows more. Equality goes by class alone,
 * so all instances are interchangeable and share one constant hash code.
 */
package link.tracking;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class RewardHubClosedEvent extends LinkMessage {
    public static final RewardHubClosedEvent instance = new RewardHubClosedEvent();
    public static final JsonObject PROPERTIES = new JsonObjectBuilder().build();

    public RewardHubClosedEvent() {
        super("link_reward_hub_closed");
    }

    @Override
    public JsonObject getProperties() {
        return RewardHubClosedEvent.PROPERTIES;
    }

    @Override
    public boolean equals(Object other) {
        return this == other ? true : other instanceof RewardHubClosedEvent;
    }

    @Override
    public int hashCode() {
        return 538781575;
    }

    @Override
    public String toString() {
        return "RewardHubClosed";
    }
}
