/*
 * Orders ad unit results by price, highest first.
 */
package app.sorting

import app.ads.storage.AdUnitResult

object PriceComparator : TiebreakComparator {

    override fun compare(o1: AdUnitResult, o2: AdUnitResult): Int {
        // Missing price falls back to the adapter score, then 0.0.
        val priceOne = o1.price?.toDouble() ?: o1.adAdapter.score ?: 0.0
        val priceTwo = o2.price?.toDouble() ?: o2.adAdapter.score ?: 0.0
        var comparison = 0
        if (priceOne > priceTwo) comparison = -1
        else if (priceOne < priceTwo) comparison = 1
        return comparison
    }
}
