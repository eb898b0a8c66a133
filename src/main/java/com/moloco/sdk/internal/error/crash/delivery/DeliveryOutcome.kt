package com.moloco.sdk.internal.error.crash.delivery

/**
 * The worker turns Success and Dropped into WorkManager success, and Retry into a delayed
 * re-enqueue or a retry.
 */
internal sealed interface DeliveryOutcome {
    /** Terminal: report uploaded. */
    object Success : DeliveryOutcome

    /** Terminal: report will never be uploaded. */
    class Dropped(val reason: String) : DeliveryOutcome {
        /**
         * These reason strings are written to the worker's log when a report is dropped.
         */
        companion object {
            const val MISSING = "missing"
            const val EXPIRED = "expired"
            const val MAX_ATTEMPTS = "max_attempts"
            const val API_ERROR = "api_error"
            const val BAD_URL = "bad_url"
        }
    }

    /**
     * Transient: keep the report and try again later. [delayMs] is the earliest time in epoch
     * milliseconds to try again, or null when there is none.
     */
    class Retry(val delayMs: Long?) : DeliveryOutcome
}
