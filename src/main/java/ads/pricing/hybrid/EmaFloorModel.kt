package ads.pricing.hybrid

import kotlin.math.pow

/**
 * EMA-based floor price model — maintains a ladder of floors derived from the EMA price
 * and the highest floor.
 *
 * Floors are spread between the lowest and the highest floor with weights
 * 2 - 2^(i / (nFloors - 1)), with a safe floor prepended.
 *
 * - [floorPrices] : retrieve current ladder of floors (ascending). Cost: O(nFloors)
 * - [recordFill]  : fold a fill or no-fill into emaPrice and highestFloor
 */
class EmaFloorModel(
    val emaAlpha: Double,
    val adjustment: Double,
    val safeFloorPercent: Double,
    val nFloors: Int,
    private val emaFillIdx: Double = 1.0,
    emaPrice: Double,
    highestFloor: Double,
) {
    var emaPrice: Double = emaPrice
    var highestFloor: Double = highestFloor

    /**
     * Retrieve current ladder of floor prices.
     *
     *       ( emaPrice = highestFloor * r + lowestFloor * (1 - r)
     *       (
     * lowestFloor = (emaPrice - highestFloor * r) / (1 - r)
     *       )
     *       ( where r = 2 - 2^(emaFillIdx / (nFloors - 1))
     *       )
     */
    fun floorPrices(): List<Double> {
        // With the default emaFillIdx and nFloors 3, r = 2 - √2 ≈ 0.586. For nFloors >= 2, r stays
        // in [0, 1), so 1 - r is never zero.
        val r = 2.0 - 2.0.pow(emaFillIdx / (nFloors - 1))
        // Clamped at 0 when emaPrice < highestFloor * r. For example, emaPrice 1.0 and
        // highestFloor 1.5 give lowestFloor ≈ 0.29.
        val lowestFloor = maxOf((emaPrice - highestFloor * r) / (1 - r), 0.0)
        val floorPrices = ArrayList<Double>(nFloors + 1)
        // i running from nFloors - 1 down to 0 gives weights 0 up to 1, so the ladder climbs from
        // lowestFloor to highestFloor. The entry with i = emaFillIdx equals emaPrice unless
        // lowestFloor was clamped. The example above gives 0.29, 1.0, 1.5.
        for (i in (nFloors - 1) downTo 0) {
            val fillRate = 2.0 - 2.0.pow(i / (nFloors - 1).toDouble())
            floorPrices.add((highestFloor - lowestFloor) * fillRate + lowestFloor)
        }
        // Safe floor below the lowest, e.g. 0.5 * 0.29 ≈ 0.15. The result has nFloors + 1 entries.
        floorPrices.add(0, floorPrices[0] * safeFloorPercent)
        return floorPrices
    }

    /**
     * Updates emaPrice and highestFloor from a fill or no-fill observation.
     *   - fill: raises highestFloor when reached and smooths emaPrice towards [price];
     *   - no-fill: lowers emaPrice when at or above [price] and caps highestFloor at [price].
     * @param price  CPM clearing price (fill) or requested CPM (no-fill)
     * @param filled true for a confirmed fill, false for a no-fill
     */
    fun recordFill(price: Double, filled: Boolean) {
        if (filled) {
            // For example, a fill at 2.0 with highestFloor 1.5 and adjustment 0.5 lifts
            // highestFloor to 3.0.
            if (price >= highestFloor) highestFloor = (1 + adjustment) * price
            emaPrice = NormalDistribution.smooth(emaPrice, price, emaAlpha)
        } else {
            // An adjustment of 1 drops emaPrice to 0.
            if (price <= emaPrice) emaPrice = (1 - adjustment) * price
            highestFloor = minOf(highestFloor, price)
        }
    }
}
