package ads.errors

/**
 * Describes why an ad failed to load.
 *
 * @property adAdapterLoadError reason for the load error.
 * @property errorMessage text describing reason for error.
 */
data class AdRequestError(
    val adAdapterLoadError: AdLoadErrorReason,
    val errorMessage: String?,
    val errorCode: String?,
    val errorDomain: String?
) {
    /**
     * Shorthand for errors with no code or domain; both are set to null.
     */
    constructor(adAdapterLoadError: AdLoadErrorReason, errorMessage: String?) :
        this(adAdapterLoadError, errorMessage, null, null)
}
