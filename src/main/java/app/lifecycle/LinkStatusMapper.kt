package app.lifecycle

import app.linking.availability.Blocked
import app.linking.availability.Eligible
import app.linking.availability.LinkAvailabilityResponse
import app.linking.availability.LinkedResponse
import app.linking.availability.NotAvailableResponse
import co.gartelor.link.api.Status

internal object LinkStatusMapper {

    /**
     * Maps a [LinkAvailabilityResponse] to the host-facing [Status] and stores the response's
     * URLs in [credentials]. [onUnknownStatus] is called for the `unknown_status` reason.
     */
    fun toStatus(
        response: LinkAvailabilityResponse,
        credentials: Credentials,
        onUnknownStatus: () -> Unit
    ): Status =
        when (response) {
            is Eligible -> {
                // Every branch writes all three fields, so no URL from an earlier response
                // survives a change of status.
                credentials.token = response.url
                credentials.refreshToken = null
                credentials.sessionKey = null
                Status.Eligible
            }
            is LinkedResponse -> {
                credentials.token = null
                // For Linked, the reward hub URL goes in refreshToken and the offer URL in
                // sessionKey.
                credentials.refreshToken = response.rewardHubUrl
                credentials.sessionKey = response.offerUrl
                Status.Linked(linkedAt = response.linkedAt)
            }
            is NotAvailableResponse -> {
                credentials.token = null
                credentials.refreshToken = null
                credentials.sessionKey = null
                // Exact string match; the callback runs before the NotAvailable status is
                // returned.
                if (response.reason == "unknown_status") onUnknownStatus()
                Status.NotAvailable(reason = response.reason)
            }
            is Blocked -> {
                credentials.token = null
                credentials.refreshToken = null
                credentials.sessionKey = null
                Status.Blocked(reason = response.reason)
            }
        }
}
