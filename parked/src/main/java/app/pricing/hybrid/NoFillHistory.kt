package app.pricing.hybrid

import util.Logger2
import java.math.BigDecimal

class NoFillHistory(requestedDepth: Int) {

    /**
     * Example: -3 becomes 0, which turns recording off.
     */
    var searchDepth: Int = requestedDepth.coerceAtLeast(0)
        private set

    init {
        // Lenient: a negative depth is clamped to 0 instead of being rejected.
        if (searchDepth != requestedDepth) {
            Logger2.warning(TAG, "fSDONF=$requestedDepth is negative, clamped to $searchDepth")
        }
    }

    /** Prices recorded as no-fill. Emptied by [clear]. */
    private val history = ArrayList<BigDecimal>()

    /** True if [price] is already recorded (compared by value, ignoring scale). */
    fun contains(price: BigDecimal): Boolean = history.any { it.compareTo(price) == 0 }

    /** A zero [searchDepth] disables recording. */
    fun isEnabled(): Boolean = searchDepth > 0

    /** Records a no-fill price, if [isEnabled] and not already [contains]. */
    fun record(price: BigDecimal) {
        // Duplicates are compared by value, so 1.0 and 1.00 are stored once. Depth only decides
        // whether recording happens.
        if (isEnabled() && !contains(price)) history.add(price)
    }

    fun clear() = history.clear()

    private companion object {
        const val TAG = "NoFillHistory"
    }
}
