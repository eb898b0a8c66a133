/*
 * Describes an ad load's outcome, as passed to load's onLoaded callback: initialized, timed out,
 * loaded with an optional response, or an error.
 */
package sdk.ads

import androidx.annotation.RestrictTo
import response.AdResponse

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface LoadState {

    data object Initialized : LoadState

    data object TimedOut : LoadState

    class Loaded : LoadState {
        var data: AdResponse? = null
            private set
    }

    /**
     * Both fields default to null, so an error may carry neither a code nor a message.
     */
    class Error(val errorCode: String? = null, val error: String? = null) : LoadState
}
