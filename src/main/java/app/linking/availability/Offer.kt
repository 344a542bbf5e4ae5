/*
 * Offer carried inside LinkedResponse; both id and token are required.
 */
package app.linking.availability

import kotlinx.serialization.Serializable

@Serializable
data class Offer(
    val id: Long,
    val token: String
)
