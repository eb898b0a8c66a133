package ads.cache

import ad.adapter.AdAdapter
import adinfo.AdInfoRecord
import ads.pricing.AdCall
import ads.pricing.PriceDiscoveryContext
import ads.pricing.toPlainOrNull
import java.math.BigDecimal

/**
 * Tracks ad calls through their stages:
 *   pool → pending → cached → shown
 *
 *  - pending → the ad call was acquired and is being loaded
 *  - cached  → the ad loaded and waits to be shown; it can also be removed from the cache
 *  - shown   → the cached ad was marked as shown
 *
 * [snapshot] reports idle ad calls, ad calls in any stage and the cached prices.
 */
internal class AdCallPool(private var pool: List<AdCall>) {

    /**
     * acquire rejects ids already in any stage, and the other transitions move entries rather than
     * copy them, so each id sits in at most one of these lists.
     */
    private val pending = ArrayList<ActiveAdCall>()     // Requested
    private val cached = ArrayList<CachedAd>()          // Loaded
    private val shown = ArrayList<CachedAd>()           // Shown
    /**
     * Keyed by ad call id and written only by markCached. The removal methods never clear it, so
     * getPrice keeps answering after an ad leaves the cache.
     */
    private val prices = LinkedHashMap<String, BigDecimal>()

    private fun describeAd(it: CachedAd): CharSequence = "(id=${it.adCall.id}, fillPrice=${it.fillPrice.toPlainOrNull()}, effectivePrice=${it.effectivePrice.toPlainOrNull()}, network=${it.adapter.adInfo.adNetworkName ?: it.adapter.partnerName})"

    fun acquire(call: ActiveAdCall) {
        // Each check throws IllegalStateException and leaves the pool unchanged.
        check(pool.any { it.id == call.adCall.id }) { "Cannot acquire ${call.adCall.id}: not in pool" }
        check(!isPending(call.adCall.id)) { "Cannot acquire ${call.adCall.id}: already pending" }
        check(!isCached(call.adCall.id)) { "Cannot acquire ${call.adCall.id}: already cached" }
        check(!isShown(call.adCall.id)) { "Cannot acquire ${call.adCall.id}: already shown" }
        pending.add(call)
    }

    /** Move adCall from pending to cache. */
    fun markCached(adCallId: String, adInfo: AdInfoRecord, fillPrice: BigDecimal?, cachedAtMillis: Long): CachedAd? {
        val idx = pending.indexOfFirst { it.adCall.id == adCallId }
        // For example, after removePending the later load result returns null here and changes
        // nothing.
        if (idx < 0) return null // the call is not under pending requests
        val p = pending.removeAt(idx)
        val cachedAd = CachedAd(p.adCall, p.requestedPrice, fillPrice, adInfo, p.adapter, cachedAtMillis)
        cached += cachedAd
        // Stores the requested price, not fillPrice, which may be null.
        prices[adCallId] = p.requestedPrice
        return cachedAd
    }

    /** Remove from cached. */
    fun removeCached(adCallId: String): CachedAd? {
        val idx = cached.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null // the call is not under the cached ones
        return cached.removeAt(idx)
    }

    val cachedCount: Int get() = cached.size
    fun describeCached(): String =  cached.joinToString(prefix = "[", postfix = "]") { describeAd(it) }
    /**
     * Returns a copy, so callers cannot alter the cached list.
     */
    fun getCached(): List<CachedAd> = cached.toList()

    val pendingCount: Int get() = pending.size
    val isCachedEmpty: Boolean get() = cached.isEmpty()

    fun isCached(adCallId: String): Boolean = cached.any { it.adCall.id == adCallId }
    fun isPending(adCallId: String): Boolean = pending.any { it.adCall.id == adCallId }
    /**
     * Compares by identity, not equals.
     */
    fun hasPendingOn(adapter: AdAdapter): Boolean = pending.any { it.adapter === adapter }

    fun isShown(adCallId: String): Boolean = shown.any { it.adCall.id == adCallId }
    fun markShown(adCallId: String): CachedAd? {
        val idx = cached.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        val s = cached.removeAt(idx)
        shown += s
        return s
    }

    fun getPending(): List<ActiveAdCall> = pending.toList()
    fun removePending(adCallId: String): ActiveAdCall? {
        val idx = pending.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        return pending.removeAt(idx)
    }

    fun getPrice(adCallId: String) = prices[adCallId]

    fun removeShown(adCallId: String): CachedAd? {
        val idx = shown.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        return shown.removeAt(idx)
    }

    /** Snapshot of current pool state. */
    fun snapshot(): PriceDiscoveryContext {
        val activeIds = mutableSetOf<String>()
        for (p in pending) activeIds.add(p.adCall.id)
        for (c in cached) activeIds.add(c.adCall.id)
        for (s in shown) activeIds.add(s.adCall.id)

        // An id counts as idle only if no stage holds it. Stage entries whose ids were dropped by
        // replacePool still appear in stageAdCalls.
        val idleAdCalls = pool.filter { it.id !in activeIds }
        val stageAdCalls = pending.map { it.adCall } + cached.map { it.adCall } + shown.map { it.adCall }
        val cachedPrices = cached.map { it.effectivePrice }
        return PriceDiscoveryContext(idleAdCalls, stageAdCalls, cachedPrices)
    }

    fun replacePool(newPool: List<AdCall>) {
        // Pending, cached and shown entries and recorded prices are left as they are.
        pool = newPool
    }
}
