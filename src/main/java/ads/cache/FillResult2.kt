package ads.cache

import ads.errors.AdLoadErrorReason

/**
 * outcome of an ad load attempt: no fill, a timeout or an error.
 */
sealed interface FillResult2 {
    /**
     * no ad was available for the request.
     */
    data object NoFill: FillResult2

    /** timed out waiting for an ad */
    data object Timeout: FillResult2

    /**
     * every field is optional, so an error may carry any subset of details.
     */
    data class Error(
        val adAdapterLoadError: AdLoadErrorReason? = null,
        val message: String? = null,
        val errorCode: String? = null,
        val errorDomain: String? = null,
        val cause: Throwable? = null,
    ): FillResult2
}
