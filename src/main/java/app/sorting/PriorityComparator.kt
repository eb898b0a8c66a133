/*
 * Orders ad unit results by state priority, highest first.
 */
package app.sorting

import app.ads.storage.AdUnitResult

open class PriorityComparator() : TiebreakComparator {

    private var fallback:TiebreakComparator? = null

    override fun compare(o1: AdUnitResult, o2: AdUnitResult): Int {
        val priorityOne = o1.state.getPriority()
        val priorityTwo = o2.state.getPriority()

        var comparison = 0
        if (priorityOne > priorityTwo) comparison = -1
        else if (priorityOne < priorityTwo) comparison = 1
        else {
            val fb = fallback
            if (fb != null) {
                comparison = fb.compare(o1,o2)
            }
        }
        return comparison

    }

    /**
     * For example, passing PriceComparator makes equal-priority results sort by price.
     */
    fun setFallback(fallback: TiebreakComparator?) {
        this.fallback = fallback
    }
}
