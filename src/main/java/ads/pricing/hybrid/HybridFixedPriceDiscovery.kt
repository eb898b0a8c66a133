package ads.pricing.hybrid

import ads.cache2.YieldOptimizerLog
import ads.pricing.AdCall
import ads.pricing.AdResult2
import ads.pricing.CallType
import ads.pricing.OutputExt
import ads.pricing.PriceDiscoveryCallback
import ads.pricing.PriceDiscoveryContext
import ads.pricing.toPlainOrNull
import java.math.BigDecimal

/** Accepts fixed ad calls only and snaps the price returned by the inner engine to one of their floor prices.
 * The price is first snapped to the closest fixed slot within [snapPercent] of it, otherwise down to the highest
 * fixed slot at or below it. When the context has no active ad (cold) and neither applies, it is snapped up to the
 * lowest fixed slot above it; otherwise no call is made. Dynamic and AdMob Pro calls in the pool are ignored.
 */
class HybridFixedPriceDiscovery(
	private val inner: HybridPriceDiscovery,
	private val snapPercent: Double,
	floorPrices: Map<String, BigDecimal>,
) : PriceDiscoveryCallback {

	/**
	 * Snapshot of the constructor map; it is only reported in event data and never used to pick a
	 * slot.
	 */
	private val floorPrices = floorPrices.toMap()
	private val snapPercentValue: BigDecimal	// snapPercent is immutable, so precompute the BigDecimal factor once
	private val fixedPool: List<AdCall>
	private val coldPool: List<AdCall>		// a single-element slice of fixedPool, passed as the hidden pool while an ad is active
	private val lock = Any()

	init {
		// Bounds are inclusive. 0 turns snapWithin off, and any value outside the range throws
		// IllegalArgumentException at construction.
		require(snapPercent in 0.0..1.0) { "snapPercent must be in [0, 1]" }
		logDebug("init: snapPercent=$snapPercent")
		snapPercentValue = BigDecimal.valueOf(snapPercent)
		// The inner engine is always handed these ten virtual calls instead of context.pool; the
		// real calls only matter when snapping.
		fixedPool = (1..10).map { i -> AdCall("virtual-tmp-$i", CallType.Dynamic) }
		coldPool = listOf(fixedPool[0])
	}

	private fun logDebug(msg: String) { YieldOptimizerLog.info("HybridFixedPriceDiscovery", msg) }
	private fun logWarning(msg: String) { YieldOptimizerLog.debug("HybridFixedPriceDiscovery", msg) }

	private fun fixedCandidates(context: PriceDiscoveryContext): List<Pair<AdCall, BigDecimal>> {
		return context.pool.mapNotNull { adCall ->
			when (val type = adCall.callType) {
				is CallType.Fixed -> {
					// A negative floor is only logged, and the call stays a candidate.
					if (type.floorPrice.signum() < 0) {
						logWarning("next: fixed ad call '${adCall.id}' has a negative floorPrice=${type.floorPrice.toPlainOrNull()}")
					}
					adCall to type.floorPrice
				}
				CallType.Dynamic -> {
					logWarning("next: expects only fixed calls, ignoring dynamic call '${adCall.id}'")
					null
				}
				CallType.AdMobPro -> {
					logWarning("next: expects only fixed calls, ignoring AdMob Pro call '${adCall.id}'")
					null
				}
			}
		}
	}

	/** Asks the inner engine for a price and snaps it to a fixed slot of the pool, or returns null when no call is made. */
	private fun nextCall(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? {
		// Filtered before asking the inner engine, so a pool with no fixed call never reaches it.
		val candidates = fixedCandidates(context)
		if (candidates.isEmpty()) {
			logDebug("next: no fixed ad call in the pool, no call made")
			return null
		}
		// Cold means no active ad. The inner engine then gets an empty hidden pool, and coldPool
		// otherwise.
		val isCold = !context.hasActive()
		val callingContext = context.copy(
			pool = fixedPool,
			active = if (isCold) emptyList() else coldPool,
		)
		val selection = inner.requestFloor(callingContext, floorPrice)
		// The return inside run leaves nextCall, not just the lambda.
		val calcPrice = selection?.second ?: run {
			logDebug("next: inner returned no price, no call made")
			return null
		}

		// Order matters here. snapWithin may pick a slot up to the tolerance above calcPrice even
		// when not cold. snapDown applies only if no slot is close, and snapUp only when cold.
		return snapWithin(candidates, calcPrice)
			?: snapDown(candidates, calcPrice)
			?: if (isCold) snapUp(candidates, calcPrice)
			else {
				logDebug("next: no fixed slot at or below calcPrice=${calcPrice.toPlainOrNull()} and not cold, no call made")
				return null
			}
	}

	/**
	 * Snaps [calcPrice] down to the highest fixed slot priced at or below it, or null when no such slot exists.
	 */
	private fun snapDown(
		candidates: List<Pair<AdCall, BigDecimal>>,
		calcPrice: BigDecimal,
	): Pair<AdCall, BigDecimal>? {
		// Inclusive, so a slot priced exactly at calcPrice is picked. For example, slots 1, 2, 3
		// and calcPrice 2.5 give the slot at 2.
		val underPrice = candidates.filter { (_, price) -> price <= calcPrice }
		val snapped = underPrice.maxWithOrNull(compareBy { (_, price) -> price }) ?: return null
		logDebug("next: snapped calcPrice=${calcPrice.toPlainOrNull()} down to '${snapped.first.id}' at ${snapped.second.toPlainOrNull()}")
		return snapped
	}

	/**
	 * Snaps a cold [calcPrice] up to the lowest fixed slot priced above it, or null when there is none.
	 */
	private fun snapUp(
		candidates: List<Pair<AdCall, BigDecimal>>,
		calcPrice: BigDecimal,
	): Pair<AdCall, BigDecimal>? {
		// Strictly above, because a slot equal to calcPrice would already have been taken by
		// snapDown. For example, slots 1, 2 and calcPrice 0.5 give the slot at 1.
		val aboveCalcPrice = candidates.filter { (_, price) -> price > calcPrice }
		val snapped = aboveCalcPrice.minWithOrNull(compareBy { (_, price) -> price }) ?: run {
			logWarning("next: cold with no slot above calcPrice=${calcPrice.toPlainOrNull()}, no call made")
			return null
		}
		logDebug("next: cold, snapped calcPrice=${calcPrice.toPlainOrNull()} up to '${snapped.first.id}' at ${snapped.second.toPlainOrNull()}")
		return snapped
	}

	/**
	 * Treats [calcPrice] as "close enough" to any slot priced within [snapPercent] of it,
	 * returning the closest such slot (per [distanceTo], ties to the lower price) or null when no slot is within range.
	 */
	private fun snapWithin(
		candidates: List<Pair<AdCall, BigDecimal>>,
		calcPrice: BigDecimal,
	): Pair<AdCall, BigDecimal>? {
		// Since snapPercent is in [0, 1], this only triggers at exactly 0.
		if (snapPercent <= 0) return null

		// Tolerance scales with calcPrice. calcPrice 2.00 and snapPercent 0.1 allow slots from
		// 1.80 to 2.20, ends included. A negative calcPrice gives a negative tolerance, so nothing
		// matches.
		val tolerance = calcPrice.multiply(snapPercentValue)
		val within = candidates.filter { (_, price) -> (price - calcPrice).abs() <= tolerance }
		// Distance comes first, then price. With slots 1.85 and 2.15 around 2.00, both 0.15 away,
		// the one at 1.85 wins.
		val snapped = within.minWithOrNull(compareBy({ distanceTo(calcPrice, it)}, { priceOf(it) })) ?: return null
		logDebug("next: snapped calcPrice=${calcPrice.toPlainOrNull()} to the closest slot '${snapped.first.id}' at ${snapped.second.toPlainOrNull()} (within ${snapPercent * 100}%)")
		return snapped
	}

	private fun distanceTo(
		calcPrice: BigDecimal,
		it: Pair<AdCall, BigDecimal>
	): Comparable<*> = (it.second - calcPrice).abs()

	private fun priceOf(
		it: Pair<AdCall, BigDecimal>
	): Comparable<*> = it.second

	/**
	 * Picks the next fixed ad call and the price to place it at, or null when no call is made.
	 */
	override fun requestFloor(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? { synchronized (lock) { return nextCall(context, floorPrice) } }

	/**
	 * Reset the price discovery for all states
	 */
	override fun reset() { synchronized (lock) { logDebug("clearState"); inner.reset() } }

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
	) {
		synchronized (lock) {
			logDebug("update: adCallID=$adCallId, requestedPrice=${requestedPrice.toPlainOrNull()}, result=$result")
			// Holding the lock across the inner call serializes reports with requestFloor calls on
			// this instance.
			inner.reportResult(adCallId, requestedPrice, sanitizeFillPrice(result, "HybridFixedPriceDiscovery"))
		}
	}

	/**
	 * Settings and the inner engine's event data as a map
	 */
	override fun makeEventData(outputExt: OutputExt?): Map<String, Any> { synchronized (lock) { return mapOf(
		"v" to "1.0.0",
		"t" to "hybridFixed",
		"snP" to snapPercent,
		"fP" to floorPrices,
		"iPD" to inner.makeEventData()
	) } }
}
