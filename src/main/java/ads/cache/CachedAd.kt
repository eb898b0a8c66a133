package ads.cache

import ad.adapter.AdAdapter
import adinfo.AdInfoRecord
import ads.pricing.AdCall
import java.math.BigDecimal

/**
 * an ad that's loaded and cached, with the price it was requested at and the price it filled at.
 */
data class CachedAd(
    val adCall: AdCall,
    val requestedPrice: BigDecimal,
    /** the price the ad filled at, or null when unknown. */
    val fillPrice: BigDecimal?,
    val adInfo: AdInfoRecord,
    val adapter: AdAdapter,
    val cachedAtMillis: Long,
) {
    /**
     * [fillPrice] when it is positive, otherwise [requestedPrice].
     */
    val effectivePrice: BigDecimal
        get() = fillPrice?.takeIf { it.signum() > 0 } ?: requestedPrice

    /** true when the ad is older than its ad call's max age. */
    fun isExpired(nowMillis: Long): Boolean =
        (nowMillis - cachedAtMillis) > adCall.maxAge.inWholeMilliseconds
}
