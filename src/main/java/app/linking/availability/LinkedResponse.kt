/*
 * Subtype decoded when status is "linked"; linkedAt and offer must be present, and the other
 * fields have defaults.
 */
package app.linking.availability

import kotlinx.serialization.Serializable

@Serializable
data class LinkedResponse(
    val linkedAt: String,
    val featureFlags: FeatureFlags = FeatureFlags(),
    val offer: Offer,
    val rewardHubUrl: String? = null,
    val offerUrl: String? = null
) : LinkAvailabilityResponse()
