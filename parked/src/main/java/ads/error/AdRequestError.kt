/*
 * Bundles a load failure cause with an optional message, code and domain.
 */
package ads.error

import androidx.annotation.RestrictTo

@RestrictTo(
    RestrictTo.Scope.LIBRARY_GROUP
)
data class AdRequestError(
    val adAdapterLoadError: AdAdapterLoadError,
    val errorMessage: String?,
    val errorCode: String?,
    val errorDomain: String?,
) {
    /**
     * For callers without a code or domain, this constructor sets both to null.
     */
    constructor(adAdapterLoadError: AdAdapterLoadError, errorMessage: String?) :
        this(adAdapterLoadError, errorMessage, null, null)
}
