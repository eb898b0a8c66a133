package ads.cache

import ad.adapter.AdAdapter
import java.math.BigDecimal

/**
 * loads ads through an [AdAdapter] at an explicit requested price.
 */
fun interface AdLoader {
    /**
     * load an ad from [adapter] at [requestedPrice]; [onResult] is the completion callback.
     */
    fun load(adapter: AdAdapter, requestedPrice: BigDecimal, onResult: () -> Unit)
}
