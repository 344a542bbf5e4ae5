package app.linking.availability

import kotlinx.serialization.Serializable

/** Body of GET /link-account/state; the "status" field picks the case (see [LinkAvailabilityResponseSerializer]). */
@Serializable(with = LinkAvailabilityResponseSerializer::class)
sealed class LinkAvailabilityResponse
