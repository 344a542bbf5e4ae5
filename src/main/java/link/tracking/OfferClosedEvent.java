/*
 * Tracking message named link_offer_closed with no properties. A shared instance is kept in the
 * instance field, and the public constructor still allows more. Equality goes by class alone, so
 * all instances are interchangeable and share one constant hash code.
 */
package link.tracking;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class OfferClosedEvent extends LinkMessage {
    public static final OfferClosedEvent instance = new OfferClosedEvent();
    public static final JsonObject PROPERTIES = new JsonObjectBuilder().build();

    public OfferClosedEvent() {
        super("link_offer_closed");
    }

    @Override
    public JsonObject getProperties() {
        return OfferClosedEvent.PROPERTIES;
    }

    @Override
    public boolean equals(Object other) {
        return this == other ? true : other instanceof OfferClosedEvent;
    }

    @Override
    public int hashCode() {
        return -973459299;
    }

    @Override
    public String toString() {
        return "OfferClosed";
    }
}
