package ads.pricing.hybrid

import ads.cache2.Fuzzer
import ads.cache2.YieldOptimizerLog
import ads.pricing.AdCall
import ads.pricing.AdResult2
import ads.pricing.CallType
import ads.pricing.OutputExt
import ads.pricing.PriceDiscoveryCallback
import ads.pricing.PriceDiscoveryContext
import ads.pricing.toPlainOrNull
import java.math.BigDecimal

/** Asks the inner engine for a price over a virtual pool and lets a [CallSelector] turn it into a call.
 * When the highest cached ad beats the calculated price, a fuzz of the cached price is probed instead and that
 * cached price is remembered; while it is still the highest cached ad and above the external floor, no call is made.
 * A fill clears the [NoFillHistory] and the remembered cached price.
 */
class HybridUniversalPriceDiscovery(
	private val inner: HybridPriceDiscovery,
	snapPercent: Double,
	snapPercentWide: Double,
	fixedSearchDepthOnNoFill: Int,
	floorPrices: Map<String, BigDecimal>,
) : PriceDiscoveryCallback {

	private val snapper = CallSelector(snapPercent = snapPercent, snapPercentWide = snapPercentWide)  // calcPrice -> call selection
	private val noFillHistory = NoFillHistory(fixedSearchDepthOnNoFill)	// probed prices, cleared on a fill
	private val floorPrices = floorPrices.toMap()
	private var lastCachedPrice: BigDecimal? = null     // the cached-ad price we deliberately deferred to, or null otherwise
	private val fixedPool: List<AdCall>
	private val coldPool: List<AdCall>			// a single-element slice of fixedPool, passed as the hidden pool while an ad is active
	private val lock = Any()

	init {
		// The inner engine is always asked over these ten virtual calls; the real pool only
		// reaches snapper.select.
		fixedPool = (1..10).map { AdCall("virtual-tmp-$it", CallType.Dynamic) }
		coldPool = listOf(fixedPool.first())
		logDebug("init: snapPercent=${snapper.snapPercent}, snapPercentWide=${snapper.snapPercentWide}, fixedSearchDepthOnNoFill=${noFillHistory.searchDepth}")
	}

	private fun logDebug(msg: String) { YieldOptimizerLog.info("HybridUniversalPriceDiscovery", msg) }
	private fun logWarning(msg: String) { YieldOptimizerLog.debug("HybridUniversalPriceDiscovery", msg) }

	private fun nextCall(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? {
		// Checked before the deferral logic, so an empty pool leaves lastCachedPrice untouched.
		if (context.pool.isEmpty()) {
			logDebug("next: empty pool, no call made")
			return null
		}
		val maxCachedPrice = context.maxCachedPrice()
		// Compared with compareTo, so 3.0 and 3.00 still count as the same cached price.
		lastCachedPrice?.let { last ->
			// the cached ad we deferred to is still the max -> there's nothing new to probe for, unless the external floor is at or above it
			if (maxCachedPrice != null && last.compareTo(maxCachedPrice) == 0) {
				// Strictly above. A deferred cached ad at 3.00 with a floor of 2.50 skips, while a
				// floor of 3.00 probes again.
				if (maxCachedPrice > floorPrice) {
					logDebug("next: cached ad at ${maxCachedPrice.toPlainOrNull()} was already probed for; skipping")
					return null
				}
				logDebug("next: external floor ${floorPrice.toPlainOrNull()} is at or above the cached ad at ${maxCachedPrice.toPlainOrNull()}; probing anyway")
			} else {
				logDebug("next: cached ad we deferred to is gone; probing again")
				// Covers both a different maximum and no cached ad at all.
				lastCachedPrice = null
			}
		}

		// Preroll is emptied too. With an active ad the inner engine sees coldPool as hidden, and
		// nothing otherwise.
		val fixedOnly = context.copy(pool = fixedPool, active = if (context.hasActive()) coldPool else emptyList(), cachedPrices = emptyList())
		val calcCall = inner.requestFloor(fixedOnly, floorPrice)
		// A var because a higher cached price replaces it below; calcCall.second keeps the inner
		// engine's price for the log.
		var calcPrice: BigDecimal = calcCall?.second ?: run {
			logWarning("next: inner returned no price, no call made")
			return null
		}
		// Only a cached price strictly above calcPrice is kept. An equal one leaves calcPrice as
		// the inner engine returned it.
		val cachedPriceWeKeep = maxCachedPrice?.takeIf { it > calcPrice }
		cachedPriceWeKeep?.let { deferredPrice ->
			calcPrice = BigDecimal.valueOf(Fuzzer.fuzz(deferredPrice.toDouble(), 0.05))
			logDebug("next: cached ad at ${deferredPrice.toPlainOrNull()} beats calculated ${calcCall.second.toPlainOrNull()}; probing at a fuzz of it, ${calcPrice.toPlainOrNull()}")
		}
		val pick = snapper.select(context, calcPrice, noFillHistory)
		logDebug("next: calcPrice=${calcPrice.toPlainOrNull()} -> ${pick?.let { "'${it.first.id}' at ${it.second.toPlainOrNull()}" } ?: "no call"}")
		// Remembered only when a call was picked. If the selector returns null, the next request
		// can defer to the same cached ad again.
		if (cachedPriceWeKeep != null && pick != null) {
			lastCachedPrice = cachedPriceWeKeep
		}
		return pick
	}

	/**
	 * Picks the next ad call and the price to place it at, or null when no call is made.
	 */
	override fun requestFloor(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? { synchronized(lock) { return nextCall(context, floorPrice) } }

	/**
	 * Reset the price discovery for all states
	 */
	override fun reset() { synchronized(lock) { logDebug("clearState"); noFillHistory.clear(); lastCachedPrice = null; inner.reset() } }

	/**
	 * Report result from a given ad call.
	 *
	 * -Parameters:
	 *   - adCallId: ID of the ad call executed
	 *   - requestedPrice: Price requested (dependent on CallType)
	 *   - result: The result of the call
	 */
	override fun reportResult(
		adCallId: String,
		requestedPrice: BigDecimal,
		result: AdResult2,
	) { synchronized(lock) {
		logDebug("update: adCallID=$adCallId, requestedPrice=${requestedPrice.toPlainOrNull()}, result=$result")
		// a Fill clears the history and releases the deferred cached ad, so the next request probes again
		if (result is AdResult2.Fill) {
			// Any other result leaves the history and the deferred price as they are.
			noFillHistory.clear()
			lastCachedPrice = null
		}
		inner.reportResult(adCallId, requestedPrice, sanitizeFillPrice(result, "HybridUniversalPriceDiscovery"))
	} }

	/**
	 * Settings and the inner engine's event data as a map
	 */
	override fun makeEventData(outputExt: OutputExt?): Map<String, Any> { synchronized(lock) { return mapOf(
		"v" to "1.0.0",					// version
		"t" to "hybridUniversal",		// type of price discovery
		"sP" to snapper.snapPercent,			// snap percent
		"sPW" to snapper.snapPercentWide,		// wide snap percent
		"fSDONF" to noFillHistory.searchDepth,	// fixed search depth on no fill
		"fP" to floorPrices,			// floor prices
		"iPD" to inner.makeEventData()	// the inner engine's event data
	) } }
}
