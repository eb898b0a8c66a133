package ads.pricing

import java.math.BigDecimal

/**
 * Tracks shared Fill/NoFill history used by waterfall pricing.
 *
 * - [record] must be called once per update. It appends to the rolling 3-slot history
 *   and updates the penalty-box and sliding-window state.
 * - [isActive] is derived from that state — safe to call multiple times within a single update
 *   without risk of double-recording.
 *
 * Penalty-box entry:
 * - Fill with price below requestedPrice → enter immediately.
 *
 * Penalty-box exit:
 * - 3 consecutive bid-up fills (price above requestedPrice) while in the box → exit.
 *
 * Sliding-window "recently unfilled" (independent of penalty-box state):
 * - After each fill the history records whether the fill's floor differed from requestedPrice.
 * - Once 3 entries have been collected and none of them differed, recentlyUnfilled = true;
 *   otherwise it is false.
 *
 * @param forced When true, [isActive] always returns true.
 */
class PenaltyBox(private val forced: Boolean) {

    companion object {
        /** True when [floor] is present and differs from [requestedPrice]. */
        internal fun isPriceChanged(requestedPrice: BigDecimal, floor: BigDecimal?): Boolean =
            floor != null && floor.compareTo(requestedPrice) != 0
        private const val WINDOW_SIZE = 3
        private const val RECOVER_THRESHOLD = 3
    }

    private var penalized = false
    private var streak = 0
    private var recentlyUnfilled = false
    private val history = ArrayDeque<Boolean>(WINDOW_SIZE)

    /** Derived from the state left by the last [record] call. */
    val isActive: Boolean get() = forced || penalized || recentlyUnfilled

    /**
     * Updates penalty-box and sliding-window state for this update.
     * Must be called exactly once per [PriceDiscovery.update] call, before [isActive].
     */
    fun record(requestedPrice: BigDecimal, result: BidResult) {
        // NoFill and other results change neither the box nor the window.
        if (result !is BidResult.Fill) return
        val filledFloor = result.price
        // --- Penalty-box ---
        if (filledFloor != null) {
            // Entering the box always clears the recovery streak.
            if (filledFloor < requestedPrice) {
                penalized = true
                streak = 0
            } else if (penalized) {
                if (filledFloor > requestedPrice) {
                    streak++
                    if (streak >= RECOVER_THRESHOLD) {
                        penalized = false
                        streak = 0
                    }
                } else {
                    // A fill exactly at requestedPrice breaks the streak. Example: above, above,
                    // equal, above leaves streak at 1.
                    streak = 0
                }
            }
        }
        // --- Sliding window ---
        if (history.size == WINDOW_SIZE) history.removeFirst()
        // A Fill without a floor records false. isPriceChanged uses compareTo, so 2.0 and 2.00
        // also count as unchanged.
        history.addLast(PenaltyBox.isPriceChanged(requestedPrice, filledFloor))
        // Example: [false, false, false] sets true, one true entry sets false, and fewer than 3
        // entries always give false.
        if (history.size == WINDOW_SIZE) {
            recentlyUnfilled = history.none { it }
        } else {
            recentlyUnfilled = false
        }
    }
}
