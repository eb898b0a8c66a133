package ads.cache

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * price rounding and threshold handling for ad requests.
 */
object PriceFloorCalculator {

    /** (priceUpperBound → roundingStep), ascending per tier. */
    private val floorTiers: List<Pair<BigDecimal, BigDecimal>> = listOf(
        (BigDecimal("1")  to BigDecimal("0.05")),
        (BigDecimal("5")  to BigDecimal("0.10")),
        (BigDecimal("10") to BigDecimal("0.50")),
        (BigDecimal("20") to BigDecimal("1")),
        (BigDecimal("50") to BigDecimal("5")),
    )

    /** step for prices at or above the last tier's bound. */
    private val defaultStep: BigDecimal = BigDecimal("10")

    /**
     * bounds are exclusive: a price of exactly 5 gets step 0.50, not 0.10, and 50 or more gets 10.
     */
    private fun stepFor(price: BigDecimal): BigDecimal =
        floorTiers.firstOrNull { price < it.first }?.second ?: defaultStep

    /**
     * round price to the nearest multiple of its tier's step.
     */
    fun roundToStep(price: BigDecimal): BigDecimal {
        val step = stepFor(price)
        // e.g. 7.25 at step 0.50 gives 14.5, rounded half up to 15, so 7.50; 64 at step 10 gives
        // 60.00.
        return price
            .divide(step, 0, RoundingMode.HALF_UP)
            .multiply(step)
            .setScale(2, RoundingMode.HALF_UP)
    }

    /**
     * round price to the nearest cent.
     */
    fun roundToCents(price: BigDecimal): BigDecimal = price.setScale(2, RoundingMode.HALF_UP)

    /**
     * resolve a price to the value to request: rounded to cents when a floor is set,
     * otherwise rounded to the tier step.
     */
    fun resolvePrice(price: BigDecimal, floorPrice: BigDecimal): BigDecimal {
        // a zero or negative floor counts as unset and falls through to tier rounding.
        return if (floorPrice.signum() > 0) {
            // floor set: round to cents.
            roundToCents(price)
        }
        else {
            // no floor: round to the tier step.
            roundToStep(price)
        }
    }

    /** what gets computed in [requestPrice] for a single ad call. */
    data class RequestPrice(
        /** the rounded price to request. */
        val requestedPrice: BigDecimal,
        /** floor to pass to the loader; non-null only when the resolved price is positive. */
        val floorForLoader: BigDecimal?,
        /** true when the price was below the threshold. */
        val belowThreshold: Boolean,
    )

    /**
     * for a given [price] and the current [floorPrice], decide what to request.
     *
     * when [threshold] is non-null and `price < threshold`, returns early
     * with `requestedPrice = 0` and `belowThreshold = true`.
     */
    fun requestPrice(
        price: BigDecimal,
        floorPrice: BigDecimal,
        threshold: BigDecimal?,
    ): RequestPrice {
        // below the threshold: nothing is requested.
        if (threshold != null && price < threshold) {
            // no floor is passed here either, so a below-threshold call never reaches the loader
            // with a floor.
            return RequestPrice(requestedPrice = BigDecimal.ZERO, floorForLoader = null, belowThreshold = true)
        }
        /**
         * the threshold is compared against the raw price, before any rounding.
         */
        val resolved = resolvePrice(price, floorPrice)
        // only a positive resolved price is passed as the loader floor.
        val floor = if (resolved.signum() > 0) resolved else null
        return RequestPrice(requestedPrice = resolved, floorForLoader = floor, belowThreshold = false)
    }
}
