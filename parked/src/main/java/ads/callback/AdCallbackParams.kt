/*
 * Carries optional selection and cacher identifiers for ad callbacks, taken from an adapter's
 * request context.
 */
package ads.callback

import androidx.annotation.RestrictTo
import ads.adapter.AdAdapter

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class AdCallbackParams(
    val selectionId: Long? = null,
    val cacherId: String? = null,
) {
    companion object {
        val Empty = AdCallbackParams()

        /**
         * A null adapter or a null request context yields the shared Empty instance.
         */
        fun fromAdAdapter(adAdapter: AdAdapter?): AdCallbackParams {
            return adAdapter?.requestContext?.let {
                AdCallbackParams(it.selectionId, it.cacherId)
            } ?: Empty
        }
    }
}
