/*
 * Turns a target price into the price requested from a loader: with a positive floor it rounds to
 * cents, otherwise to a step that grows with the price. buildRequestPrice also decides whether the
 * loader gets that price as a floor at all.
 */
package ads.cache

import java.math.BigDecimal
import java.math.RoundingMode

internal object PriceCalculator {

    data class RequestPrice(
        val requestedPrice: BigDecimal,
        val floorForLoader: BigDecimal?
    )

    // Step table: when the floor price is not positive, the price is rounded to the step
    // of the first tier whose bound exceeds it.
    private val priceTiers: List<Pair<BigDecimal, BigDecimal>> = listOf(
        BigDecimal("1") to BigDecimal("0.05"),
        BigDecimal("5") to BigDecimal("0.10"),
        BigDecimal("10") to BigDecimal("0.50"),
        BigDecimal("20") to BigDecimal("1"),
        BigDecimal("50") to BigDecimal("5")
    )

    private val defaultStep = BigDecimal("10")

    /**
     * Tiers are checked in ascending order, so the first bound above the price wins; prices of 50
     * or more get defaultStep.
     */
    private fun findStep(price: BigDecimal): BigDecimal {
        return priceTiers.firstOrNull { price < it.first }?.second ?: defaultStep
    }

    fun buildRequestPrice(
        price: BigDecimal,
        floorPrice: BigDecimal,
        threshold: BigDecimal?
    ): RequestPrice {
        val roundedPrice = roundForFloor(price, floorPrice)
        // Compares the unrounded price; e.g. threshold 2 and price 1.5 give floorForLoader null,
        // while requestedPrice is still rounded.
        val disableFloor = threshold != null && price < threshold
        val floorForLoader = if (disableFloor) null else roundedPrice
        return RequestPrice(requestedPrice = roundedPrice, floorForLoader = floorForLoader)
    }

    fun roundForFloor(
        price: BigDecimal,
        floorPrice: BigDecimal
    ): BigDecimal {
        // floorPrice is used only for its sign here.
        return if (floorPrice.signum() > 0) {
            roundToCents(price)
        } else {
            roundToStep(price)
        }
    }

    fun roundToCents(
        price: BigDecimal
    ): BigDecimal = price.setScale(2, RoundingMode.HALF_UP)

    fun roundToStep(
        price: BigDecimal
    ): BigDecimal {
        val step = findStep(price)
        // Example: 3.27 takes step 0.10, 32.7 rounds to 33, giving 3.30; 57 takes 10, 5.7 rounds
        // to 6, giving 60.00.
        return price.divide(step, 0, RoundingMode.HALF_UP).multiply(step)
            .setScale(2, RoundingMode.HALF_UP)
    }
}
