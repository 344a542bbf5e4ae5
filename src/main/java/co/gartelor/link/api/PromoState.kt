/*
 * Promo states with their string forms and a reverse lookup.
 */
package co.gartelor.link.api

/**
 * The state a promo was clicked in; [value] is the tracked string.
 */
enum class PromoState(val value: String) {
    ELIGIBLE("eligible"),
    LINKED("linked");

    companion object {
        /**
         * Needs an exact, case-sensitive match on value; any other string, such as "unknown",
         * gives null.
         */
        fun fromString(value: String): PromoState? = entries.firstOrNull { it.value == value }
    }
}
