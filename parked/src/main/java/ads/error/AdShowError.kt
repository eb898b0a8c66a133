/*
 * Pairs a show failure cause with an optional message.
 */
package ads.error

import androidx.annotation.RestrictTo

@RestrictTo(
    RestrictTo.Scope.LIBRARY_GROUP
)
data class AdShowError(
    val adAdapterShowErrors: AdAdapterShowError,
    val errorMessage: String?,
)
