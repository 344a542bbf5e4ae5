package app.linking.availability

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reason for a denial; absent on the wire collapses to `"unknown"`. */
@Serializable
@SerialName("co.gartelor.link.linking.availability.LinkAvailabilityResponse.Blocked")
data class Blocked(
    val reason: String = "unknown",
) : LinkAvailabilityResponse()
