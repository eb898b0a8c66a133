/*
 * A closed set of load outcomes without a fill, so a when over it needs no else branch; every
 * detail field of Error is optional.
 */
package ads.cache

import androidx.annotation.RestrictTo
import ads.errors.AdLoadErrorReason

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal sealed interface AdLoadResult {
    data object Timeout : AdLoadResult
    data object NoFill : AdLoadResult
    data class Error(
        val adAdapterLoadError: AdLoadErrorReason? = null,
        val message: String? = null,
        val errorCode: String? = null,
        val errorDomain: String? = null,
        val cause: Throwable? = null
    ) : AdLoadResult
}
