package ads.pricing

import java.math.BigDecimal

internal class PriceStabilityMonitor(private val forced: Boolean) {
    private val recentResults = ArrayDeque<Boolean>(STABILITY_WINDOW_SIZE)

    // Set when none of the last STABILITY_WINDOW_SIZE fills returned a price different from the requested one.
    private var stable: Boolean = false

    // Set when a fill comes back below the requested price. Cleared after
    // STABLE_EXIT_CONFIRMATIONS consecutive fills above the requested price.
    private var belowFloor = false
    private var belowCount = 0

    /**
     * Any one of the three flags is enough to skip; forced is fixed at construction, so a forced
     * monitor always skips.
     */
    fun shouldSkip(): Boolean = forced || belowFloor || stable

    fun recordResult(requestedPrice: BigDecimal, result: AdResult2) {
        // Non-fill results leave the floor state and the window untouched.
        if (result !is AdResult2.Fill) return
        val returnedPrice = result.price

        if (returnedPrice != null) {
            if (returnedPrice < requestedPrice) {
                belowFloor = true
                belowCount = 0
            } else if (belowFloor) {
                // Exit needs STABLE_EXIT_CONFIRMATIONS consecutive fills strictly above the
                // request; a fill equal to the request restarts the count.
                if (returnedPrice > requestedPrice) {
                    belowCount++
                    if (belowCount >= STABLE_EXIT_CONFIRMATIONS) {
                        belowFloor = false
                        belowCount = 0
                    }
                } else belowCount = 0
            }
        }

        // A fill with no price counts as unchanged.
        val changed = isDifferentFrom(requestedPrice, returnedPrice)
        //e.g. window=[F,F,F] -> add T: [F,F,T]
        if (recentResults.size == STABILITY_WINDOW_SIZE) recentResults.removeFirst()
        recentResults.addLast(changed)

        //e.g. window=[F, F, T]
        if (recentResults.size == STABILITY_WINDOW_SIZE) {
            stable = recentResults.all { it == false }
        } else {
            // With fewer than STABILITY_WINDOW_SIZE fills recorded, never stable.
            stable = false
        }
    }

    companion object {
        private const val STABILITY_WINDOW_SIZE = 3
        private const val STABLE_EXIT_CONFIRMATIONS = 3

        /**
         * compareTo ignores scale, so 1.0 and 1.00 count as the same price.
         */
        fun isDifferentFrom(requestedPrice: BigDecimal, price: BigDecimal?): Boolean =
            price != null && price.compareTo(requestedPrice) != 0
    }
}
