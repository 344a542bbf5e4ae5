/*
 * Data class for a serialized error body: status code, timestamp, path and message, plus an errors
 * list that defaults to empty.
 */
package http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("co.gartelor.link.core.networking.LinkAccountErrorResponse")
internal data class LinkAccountErrorResponse(
  val statusCode: Int,
  @JvmField val timestamp: String,
  @JvmField val path: String,
  @JvmField val message: String,
  val errors: List<String> = emptyList()
)
