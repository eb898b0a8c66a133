package ads.pricing.hybrid

import ads.cache2.YieldOptimizerLog
import java.math.BigDecimal

/**
 * Distinct probe prices, taking the engine's `fSDONF` parameter as [searchDepth].
 * Prices are recorded only while [searchDepth] is positive (see [record]).
 */
class NoFillHistory(searchDepth:Int) {
	val searchDepth:Int							// fSDONF; negative -> 0
	private val history = mutableListOf<BigDecimal>()	// distinct prices in recording order

	init {
		// A negative depth behaves like 0, which turns recording off.
		val fixed = searchDepth.coerceAtLeast(0)
		if (fixed != searchDepth) YieldOptimizerLog.debug("NoFillHistory", "fSDONF=$searchDepth is negative, clamped to $fixed")
		this.searchDepth = fixed
	}

	/** Whether [price] has already been recorded (numeric match, so "1" equals "1.0" regardless of scale). */
	fun contains(price: BigDecimal): Boolean = history.any { it.compareTo(price) == 0 }

	/** Whether recording is on, i.e. the depth is positive. */
	fun isEnabled(): Boolean = searchDepth > 0

	/** Adds [price] only when enabled and not already present. */
	fun record(price: BigDecimal) {
		// At depth 0 nothing is ever added, so contains stays false. Duplicates keep the first
		// scale: recording 1.0 then 1 keeps 1.0.
		if (isEnabled() && !contains(price)) history.add(price)
	}

	fun clear() {
		history.clear()
	}
}
