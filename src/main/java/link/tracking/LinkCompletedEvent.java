/*
 * Tracking message named link_completed that carries no properties. Every instance returns one
 * shared empty JSON object and equals any other instance, so a single constant hash code keeps
 * hashCode consistent with equals.
 */
package link.tracking;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class LinkCompletedEvent extends LinkMessage {
    public static final JsonObject EMPTY_PROPERTIES = new JsonObjectBuilder().build();

    public LinkCompletedEvent() {
        super("link_completed");
    }

    @Override
    public JsonObject getProperties() {
        return LinkCompletedEvent.EMPTY_PROPERTIES;
    }

    @Override
    public boolean equals(Object other) {
        return this == other ? true : other instanceof LinkCompletedEvent;
    }

    @Override
    public int hashCode() {
        return -1258904602;
    }

    @Override
    public String toString() {
        return "LinkCompleted";
    }
}
