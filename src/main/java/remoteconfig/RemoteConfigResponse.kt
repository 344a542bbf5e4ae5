/*
 * Server config; a missing linkingStrategy field decodes as system_browser.
 */
package remoteconfig

import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteConfigResponse(
    val linkingStrategy: String = "system_browser",
)
