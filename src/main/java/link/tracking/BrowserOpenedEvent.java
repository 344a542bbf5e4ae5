/*
 * Tracking message named link_browser_opened that carries no properties. Every instance returns
 * one shared empty JSON object and equals any other instance, so a single constant hash code keeps
 * hashCode consistent with equals.
 */
package link.tracking;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class BrowserOpenedEvent extends LinkMessage {
    public static final JsonObject EMPTY_PROPERTIES = new JsonObjectBuilder().build();

    public BrowserOpenedEvent() {
        super("link_browser_opened");
    }

    @Override
    public JsonObject getProperties() {
        return BrowserOpenedEvent.EMPTY_PROPERTIES;
    }

    @Override
    public boolean equals(Object other) {
        return this == other ? true : other instanceof BrowserOpenedEvent;
    }

    @Override
    public int hashCode() {
        return 1071498790;
    }

    @Override
    public String toString() {
        return "BrowserOpened";
    }
}
