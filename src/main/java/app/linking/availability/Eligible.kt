package app.linking.availability

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Link URL plus feature flags. [featureFlags] defaults to `FeatureFlags()` when the field is absent.
 */
@Serializable
@SerialName("co.gartelor.link.linking.availability.LinkAvailabilityResponse.Eligible")
data class Eligible(
    val url: String,
    val featureFlags: FeatureFlags = FeatureFlags(),
) : LinkAvailabilityResponse()
