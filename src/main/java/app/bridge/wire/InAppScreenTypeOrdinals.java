/*
 * Builds a table once at class load, indexed by InAppScreenType ordinal. It maps LINKING to 1,
 * REWARD_HUB to 2 and OFFER to 3, and any other constant to 0.
 */
package app.bridge.wire;

import co.gartelor.link.api.InAppScreenType;

/**
 * Maps {@link InAppScreenType} ordinals to switch case indices.
 */
public abstract class InAppScreenTypeOrdinals {
    public static final int[] $SwitchMap$co$gartelor$link$api$InAppScreenType;

    static {
        int[] ordinals = new int[InAppScreenType.values().length];
        // NoSuchFieldError is caught so that a constant missing at run time leaves its slot at 0
        // instead of failing class initialization.
        try {
            ordinals[InAppScreenType.LINKING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[InAppScreenType.REWARD_HUB.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[InAppScreenType.OFFER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$gartelor$link$api$InAppScreenType = ordinals;
    }
}
