/*
 * Receives an adapter's load outcome per ad call id: onLoaded for a fill with an optional network
 * price, onResult otherwise.
 */
package ads.cache

import ads.adapter.AdAdapter
import androidx.annotation.RestrictTo
import java.math.BigDecimal
import ads.info.AdInfo2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal interface AdResultListener {
    fun onResult(id: String, result: AdLoadResult, adapter: AdAdapter)
    fun onLoaded(id: String, adInfo: AdInfo2, adNetworkFillPrice: BigDecimal?, adapter: AdAdapter)
}
