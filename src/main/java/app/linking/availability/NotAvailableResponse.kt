/*
 * Subtype for status "not_available", handled by NotAvailableSerializer; @JvmOverloads gives Java
 * a no-argument constructor.
 */
package app.linking.availability

import kotlinx.serialization.Serializable

@Serializable(with = NotAvailableSerializer::class)
data class NotAvailableResponse @JvmOverloads constructor(
    val reason: String = "unknown_status"
) : LinkAvailabilityResponse()
