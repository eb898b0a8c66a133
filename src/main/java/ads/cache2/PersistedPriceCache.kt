package ads.cache2

import ads.cache.ShowIntervalEstimator
import ads.pricing.PriceStore

/**
 * ShowIntervalEstimator.EmaStore implementation backed by the price store.
 * Stores the EMA per adUnitId.
 */
internal class PersistedPriceCache(
    private val stateStore: PriceStore,
    adUnitId: String,
) : ShowIntervalEstimator.EmaStore {

    /**
     * One stored EMA per ad unit.
     */
    private val key = PriceStore.showIntervalEmaKey(adUnitId)

    override fun saveEma(emaSecs: Double) {
        stateStore.putString(key, emaSecs.toString())
    }

    /**
     * A missing or unparsable value loads as null.
     */
    override fun load(): Double? = stateStore.getString(key)?.toDoubleOrNull()
}
