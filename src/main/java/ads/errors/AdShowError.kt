/*
 * Pairs a show-failure reason with an optional human-readable message.
 */
package ads.errors

data class AdShowError(
    val adAdapterShowErrors: AdShowErrorReason,
    val errorMessage: String?,
)
