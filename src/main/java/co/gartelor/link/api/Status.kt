package co.gartelor.link.api

/**
 * Lifecycle and availability state of the Link service.
 */
sealed class Status {
    /** Link has not been initialized yet. */
    data object NotInitialized : Status()

    /**
     * User account is linked.
     *
     * [linkedAt] is the timestamp of when the link was established.
     */
    data class Linked(val linkedAt: String) : Status()

    /** User is eligible to see Link features. */
    data object Eligible : Status()

    /** Link is disabled. */
    data object Disabled : Status()

    /**
     * Link is unavailable. [isRetryable] tells whether the condition may be transient.
     */
    data class NotAvailable(
        val reason: String,
        val isRetryable: Boolean = true
    ) : Status()

    /** User is excluded from Link for the given [reason]. */
    data class Blocked(val reason: String, val isRetryable: Boolean = false) : Status()
}
