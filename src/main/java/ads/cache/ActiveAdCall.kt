package ads.cache

import ad.adapter.AdAdapter
import ads.pricing.AdCall
import java.math.BigDecimal

/**
 * An in-flight load request: the ad call, its requested price and the adapter loading it.
 */
internal data class ActiveAdCall(
    val adCall: AdCall,
    val requestedPrice: BigDecimal,
    val adapter: AdAdapter,
)
