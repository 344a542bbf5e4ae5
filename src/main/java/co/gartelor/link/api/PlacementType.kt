/*
 * Linking entry points, with a lookup from their strings.
 */
package co.gartelor.link.api

/**
 * Where linking was started from; [value] is sent as the linking URL's sub2.
 */
enum class PlacementType(val value: String) {
    POPUP("popup"),
    REWARD_HUB("reward_hub");

    companion object {
        /**
         * Needs an exact match on value; any other string, such as "no_such_placement", gives
         * null.
         */
        fun fromString(value: String): PlacementType? = entries.firstOrNull { it.value == value }
    }
}
