package ads.cache

import ad.adapter.AdAdapter
import adinfo.AdInfoRecord

/** Callbacks for single ad call lifecycle events. */
interface AdCallListener {
    /**
     * Reports a loaded ad. onLoadResult carries only no-ad outcomes.
     */
    fun onAdReady(adInfo: AdInfoRecord, adapter: AdAdapter)
    fun onLoadResult(result: FillResult)
}
