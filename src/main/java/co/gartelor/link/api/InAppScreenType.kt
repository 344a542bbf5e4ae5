/*
 * Names the three in-app screens, each with its wire string.
 */
package co.gartelor.link.api

/**
 * The in-app screens; [value] is the name sent to Unity.
 */
enum class InAppScreenType(val value: String) {
    LINKING("linking"),
    REWARD_HUB("reward_hub"),
    OFFER("offer"),
}
