/*
 * Tracking message named link_offer_opened with no properties. A shared instance is kept in the
 * instance field, and the public constructor still allows more. Equality goes by class alone, so
 * all instances are interchangeable and share one constant hash code.
 */
package link.tracking;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class OfferOpenedEvent extends LinkMessage {
    public static final OfferOpenedEvent instance = new OfferOpenedEvent();
    public static final JsonObject PROPERTIES = new JsonObjectBuilder().build();

    public OfferOpenedEvent() {
        super("link_offer_opened");
    }

    @Override
    public JsonObject getProperties() {
        return OfferOpenedEvent.PROPERTIES;
    }

    @Override
    public boolean equals(Object other) {
        return this == other ? true : other instanceof OfferOpenedEvent;
    }

    @Override
    public int hashCode() {
        return -626518118;
    }

    @Override
    public String toString() {
        return "OfferOpened";
    }
}
