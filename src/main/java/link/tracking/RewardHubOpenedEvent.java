/*
 * Tracking message named link_reward_hub_opened with no properties. A shared instance is kept in
 * the instance field, and the public constructor still allows more. Equality goes by class alone,
 * so all instances are interchangeable and share one constant hash code.
 */
package link.tracking;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class RewardHubOpenedEvent extends LinkMessage {
    public static final RewardHubOpenedEvent instance = new RewardHubOpenedEvent();
    public static final JsonObject PROPERTIES = new JsonObjectBuilder().build();

    public RewardHubOpenedEvent() {
        super("link_reward_hub_opened");
    }

    @Override
    public JsonObject getProperties() {
        return RewardHubOpenedEvent.PROPERTIES;
    }

    @Override
    public boolean equals(Object other) {
        return this == other ? true : other instanceof RewardHubOpenedEvent;
    }

    @Override
    public int hashCode() {
        return 885722756;
    }

    @Override
    public String toString() {
        return "RewardHubOpened";
    }
}
