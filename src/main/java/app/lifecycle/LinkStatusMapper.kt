/*
 * Turns a link availability response into the host-facing status, overwriting all three session
 * URL fields on every call so each branch leaves only its own URLs set.
 */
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
     * URLs in [session]. [onUnknownStatus] is called for the `unknown_status` reason.
     */
    fun toStatus(
        response: LinkAvailabilityResponse,
        session: LinkSession,
        onUnknownStatus: () -> Unit
    ): Status =
        when (response) {
            is Eligible -> {
                session.linkingUrl = response.url
                // Clearing the other URLs keeps the reward hub and offer links from a previous
                // Linked response from surviving into the Eligible state.
                session.rewardHubUrl = null
                session.offerUrl = null
                Status.Eligible
            }
            is LinkedResponse -> {
                // For example, Eligible then Linked: linkingUrl goes from the eligibility URL to
                // null, and the reward hub and offer URLs are filled.
                session.linkingUrl = null
                session.rewardHubUrl = response.rewardHubUrl
                session.offerUrl = response.offerUrl
                Status.Linked(linkedAt = response.linkedAt)
            }
            is NotAvailableResponse -> {
                session.linkingUrl = null
                session.rewardHubUrl = null
                session.offerUrl = null
                // Only the exact reason string triggers the callback, and the result is still
                // NotAvailable carrying that reason.
                if (response.reason == "unknown_status") onUnknownStatus()
                Status.NotAvailable(reason = response.reason)
            }
            is Blocked -> {
                session.linkingUrl = null
                session.rewardHubUrl = null
                session.offerUrl = null
                Status.Blocked(reason = response.reason)
            }
        }
}
