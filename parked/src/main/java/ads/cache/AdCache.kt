/*
 * Tracks each ad call from the pool as it moves through three lists: pending while loading, cached
 * once filled, and shown after display. acquire admits a call into pending, moveToCache turns it
 * into a CachedAd and records its fill price, and markShown moves it on. The take and remove
 * methods drop an entry without advancing it. Since acquire rejects an id already in any list, and
 * each move removes before adding, an id sits in at most one list. snapshot uses all three lists
 * to find which pool calls are still free for the next price discovery.
 */
package ads.cache

import ads.pricing.AdCall
import ads.pricing.PriceDiscoveryContext
import ads.pricing.formatPrice
import ads.info.AdInfo2
import java.math.BigDecimal

/**
 * setPool replaces pool without touching the lists, so ids already in flight stay where they are
 * even if the new pool lacks them.
 */
internal class AdCache(
    private var pool: List<AdCall>
) {
    private val pending = mutableListOf<ActiveAdCall>()
    private val cached = mutableListOf<CachedAd>()
    private val shown = mutableListOf<CachedAd>()

    /**
     * Keyed by ad call id and written only by moveToCache; nothing here removes entries, so
     * getFillPrice still answers after the ad is taken or shown.
     */
    private val fillPrices = mutableMapOf<String, BigDecimal>()

    private fun CachedAd.describe(): String =
        "(id=${adCall.id}, fillPrice=${fillPrice.formatPrice()}, " +
                "effectivePrice=${effectivePrice.formatPrice()}, " +
                "network=${adapter.adInfo.adNetworkName ?: adapter.networkName})"

    /**
     * Each check throws IllegalStateException, so an id outside the current pool, or one already
     * tracked, fails instead of being tracked twice.
     */
    fun acquire(call: ActiveAdCall) {
        val id = call.adCall.id
        check(pool.any { it.id == id }) { "Cannot acquire $id: not in pool" }
        check(!isPending(id)) { "Cannot acquire $id: already pending" }
        check(!isCached(id)) { "Cannot acquire $id: already cached" }
        check(!isShown(id)) { "Cannot acquire $id: already shown" }
        pending.add(call)
    }

    /**
     * Returns null and records nothing when the id is not pending, for example after removePending
     * dropped it.
     */
    fun moveToCache(
        adCallId: String,
        adInfo: AdInfo2,
        fillPrice: BigDecimal?,
        cachedAtMillis: Long
    ): CachedAd? {
        val index = pending.indexOfFirst { it.adCall.id == adCallId }
        if (index < 0) return null
        val active = pending.removeAt(index)
        val cachedAd = CachedAd(
            adCall = active.adCall,
            requestedPrice = active.requestedPrice,
            fillPrice = fillPrice,
            adInfo = adInfo,
            adapter = active.adapter,
            cachedAtMillis = cachedAtMillis
        )
        cached.add(cachedAd)
        // A null network fill price falls back to the requested price here, while the CachedAd
        // keeps the null.
        fillPrices[adCallId] = fillPrice ?: active.requestedPrice
        return cachedAd
    }

    fun takeCached(adCallId: String): CachedAd? {
        val index = cached.indexOfFirst { it.adCall.id == adCallId }
        if (index < 0) return null
        return cached.removeAt(index)
    }

    val cachedCount: Int get() = cached.size
    val pendingCount: Int get() = pending.size
    val isCacheEmpty: Boolean get() = cached.isEmpty()
    fun isCached(adCallId: String): Boolean = cached.any { it.adCall.id == adCallId }
    fun isPending(adCallId: String): Boolean = pending.any { it.adCall.id == adCallId }
    /**
     * Compares by identity, so only that exact adapter instance matches.
     */
    fun hasPendingAdapter(adapter: ads.adapter.AdAdapter): Boolean = pending.any { it.adapter === adapter }
    fun isShown(adCallId: String): Boolean = shown.any { it.adCall.id == adCallId }

    fun markShown(adCallId: String): CachedAd? {
        val index = cached.indexOfFirst { it.adCall.id == adCallId }
        if (index < 0) return null
        val ad = cached.removeAt(index)
        shown.add(ad)
        return ad
    }

    /**
     * Returns copies, so callers can iterate while the cache changes.
     */
    val pendingCalls: List<ActiveAdCall> get() = pending.toList()
    val cachedAds: List<CachedAd> get() = cached.toList()

    fun removePending(adCallId: String): ActiveAdCall? {
        val index = pending.indexOfFirst { it.adCall.id == adCallId }
        if (index < 0) return null
        return pending.removeAt(index)
    }

    fun getFillPrice(adCallId: String): BigDecimal? = fillPrices[adCallId]

    fun describeCached(): String = cached.joinToString(prefix = "[", postfix = "]") { it.describe() }

    fun takeShown(adCallId: String): CachedAd? {
        val index = shown.indexOfFirst { it.adCall.id == adCallId }
        if (index < 0) return null
        return shown.removeAt(index)
    }

    /**
     * Example: pool A, B, C with A pending and B shown gives available [C], exclude [A, B] and no
     * cache prices.
     */
    fun snapshot(): PriceDiscoveryContext {
        val occupiedIds = buildSet {
            pending.forEach { add(it.adCall.id) }
            cached.forEach { add(it.adCall.id) }
            shown.forEach { add(it.adCall.id) }
        }
        val available = pool.filter { it.id !in occupiedIds }
        val exclude = buildList {
            addAll(pending.map { it.adCall })
            addAll(cached.map { it.adCall })
            addAll(shown.map { it.adCall })
        }
        val cacheFillPrices = cached.map { it.effectivePrice }
        return PriceDiscoveryContext(available, exclude, cacheFillPrices)
    }

    fun setPool(newPool: List<AdCall>) {
        pool = newPool
    }
}
