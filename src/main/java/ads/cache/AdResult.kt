package ads.cache

import androidx.annotation.RestrictTo

/**
 * Outcome of an ad call that produced no ad: a timeout, a no-fill, or a failure with its cause.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal sealed interface AdResult {
    /** The call timed out. */
    data object Timeout : AdResult

    /** The call completed with no fill. */
    data object NoFill : AdResult

    /** The call failed with [cause]. */
    data class Failed(val cause: AdLoadResult) : AdResult
}
