package ads.cache

import ad.adapter.AdAdapter
import adinfo.AdInfoRecord
import java.math.BigDecimal

interface AdLoadListener {
    /**
     * price is nullable, so a load can succeed without a reported price.
     */
    fun onAdLoaded(adCallId: String, adInfo: AdInfoRecord, price: BigDecimal?, adapter: AdAdapter)

    /**
     * Called when an ad load attempt has failed.
     */
    fun onAdFailed(adCallId: String, cause: FillResult2, adapter: AdAdapter)
}
