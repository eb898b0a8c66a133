/*
 * Holds an EMA price and a highest floor, turns them into a floor ladder and moves both after each
 * fill or no-fill.
 */
package app.pricing.hybrid

import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class EmaState(
    val alpha: Double,
    val adjustment: Double,
    val safeFloorPercent: Double,
    val nFloors: Int,
    private val fillIndex: Double = 1.0,
    var emaPrice: Double,
    var highestFloor: Double,
) {
    /**
     * Yields nFloors + 1 values: the first ladder value times safeFloorPercent, then minFloor up
     * to highestFloor on a 2 - 2^x curve, with minFloor solved so bucket fillIndex lands on
     * emaPrice (clamped at 0).
     */
    fun buildFloorLadder(): List<Double> {
        val exp = fillIndex / (nFloors.toDouble() - 1)
        val factor = 2.0 - 2.0.pow(exp)
        val minFloor = max((emaPrice - highestFloor * factor) / (1.0 - factor), 0.0)
        val floors = ArrayList<Double>(nFloors + 1)
        for (bucket in nFloors - 1 downTo 0) {
            val offset = 2.0 - 2.0.pow(bucket / (nFloors.toDouble() - 1.0))
            floors += minFloor + (highestFloor - minFloor) * offset
        }
        floors.add(0, floors[0] * safeFloorPercent)
        return floors
    }

    /**
     * Fills reaching highestFloor lift it by adjustment; no-fills at or under emaPrice drop it by
     * adjustment.
     */
    fun update(price: Double, filled: Boolean) {
        if (filled) {
            if (price >= highestFloor) highestFloor = (1.0 + adjustment) * price
            emaPrice = PriceMath.ema(emaPrice, price, alpha)
        } else {
            if (price <= emaPrice) emaPrice = (1.0 - adjustment) * price
            highestFloor = min(highestFloor, price)
        }
    }
}
