package ads.pricing.hybrid

import ads.cache2.YieldOptimizerLog
import ads.pricing.AdCall
import ads.pricing.CallType
import ads.pricing.PriceDiscoveryContext
import ads.pricing.toPlainOrNull
import java.math.BigDecimal

class CallSelector(
    snapPercent: Double,
    snapPercentWide: Double,
) {
    /** Narrow band around the predicted call price, as a fraction of it. */
    private val snapPercentFloor = clampPercent(snapPercent, 0.0, "sP")

    /** Wide band below the predicted call price (used when no call is in the narrow band). */
    private val snapPercentWideFloor = clampPercent(snapPercentWide, snapPercentFloor, "sPW")

    val snapPercent: Double get() = snapPercentFloor
    val snapPercentWide: Double get() = snapPercentWideFloor

    private val narrowTolerance = BigDecimal.valueOf(snapPercentFloor)
    /**
     * This is the lower edge as a fraction of calcPrice, e.g. sPW 0.3 gives 0.7. sPW is clamped to
     * at least sP.
     */
    private val wideLowerBound = BigDecimal.ONE - BigDecimal.valueOf(snapPercentWideFloor)

    /** Clamp [value] into [[min], 1]; a NaN clamps to the floor; a fall outside the band is clamped with a warning. */
    private fun clampPercent(value: Double, min: Double, key: String): Double {
        // A NaN also differs from itself, so it always logs the warning below.
        val clamped = if (value.isNaN()) min else value.coerceIn(min, 1.0)
        if (clamped != value) {
            logWarn("$key=$value is outside [$min, 1], clamped to $clamped")
        }
        return clamped
    }

    private companion object

    /**
     * Selects the call to use for [calcPrice]:
     *
     * 1. A fixed call within the narrow band `|price - calcPrice| <= calcPrice*sP`: the closest, then the lowest price on ties.
     * 2. Else a fixed call in the wide band `[calcPrice*(1-sPW), calcPrice]`: the highest.
     * 3. Else the dynamic call of [context], at [calcPrice].
     * 4. Else the highest fixed call at or below [calcPrice].
     * 5. Else, only when cold, the cheapest fixed call above [calcPrice].
     * 6. Else null.
     *
     * Rules 1, 2, 4 and 5 step down past prices already tried in [noFillHistory] and record their pick there;
     * rule 3 does not.
     */
    fun select(
        context: PriceDiscoveryContext,
        calcPrice: BigDecimal,
        noFillHistory: NoFillHistory,
    ): Pair<AdCall, BigDecimal>? {
        val net = collectFixedCandidates(context)

        // Cold when the context has no active call.
        val cold = !context.hasActive()

        // Rule order is significant: each later rule runs only when every earlier one found
        // nothing.
        val withinNarrow = selectWithinTolerance(net, calcPrice)
        if (withinNarrow != null) return applyRule(net, noFillHistory, RuleType.NARROW_WINDOW, withinNarrow)

        val withinWide = selectWideWindow(net, calcPrice)
        if (withinWide != null) return applyRule(net, noFillHistory, RuleType.WIDE_WINDOW, withinWide)

        // A dynamic call is returned at calcPrice itself, with no no-fill step-down and no record.
        val dynamic = context.findFirstBusy()
        if (dynamic != null) {
            logDebug("rule 3: calcPrice=${calcPrice.toPlainOrNull()} -> dynamic call '${dynamic.id}'")
            return dynamic to calcPrice
        }

        val reserveFloorNoFill = selectHighestBelow(net, calcPrice)
        if (reserveFloorNoFill != null) return applyRule(net, noFillHistory, RuleType.HIGHEST_BELOW, reserveFloorNoFill)

        // Only a cold context may reach above calcPrice.
        if (cold) {
            // Reaching above calcPrice is only allowed before any call is active.
            val step = selectCheapestAbove(net, calcPrice)
            if (step != null) return applyRule(net, noFillHistory, RuleType.COLD_REACH_UP, step)
        }

        logDebug("no acceptable call for calcPrice=${calcPrice.toPlainOrNull()} (cold=$cold)")
        return null
    }

    private enum class RuleType(val label: String) {
        NARROW_WINDOW("rule 1"),
        WIDE_WINDOW("rule 2"),
        HIGHEST_BELOW("rule 4"),
        COLD_REACH_UP("rule 5"),
    }

    /** Steps down from [selected] past prices already recorded in [noFillHistory]; the pick is recorded by [applyRule]. */
    private fun stepDownFromSelected(
        net: List<Pair<AdCall, BigDecimal>>,
        noFillHistory: NoFillHistory,
        selected: Pair<AdCall, BigDecimal>,
    ): Pair<AdCall, BigDecimal> {
        var result = selected
        var current = selected
        var step = 0

        // Move to the next lower candidate while the current price was already tried, at most searchDepth times.
        while (step < noFillHistory.searchDepth && noFillHistory.contains(current.second)) {
            // The search looks at all fixed candidates, not only those in the rule's band. When
            // nothing is lower, it stops on the current price even if that price was tried.
            // Example: prices 1.0, 0.8 and 0.5, with 1.0 and 0.8 tried and searchDepth 2 or more,
            // give 0.5.
            val lower = net.filter { it.second < current.second }.maxWithOrNull(compareBy { it.second }) ?: break
            current = lower
            result = current
            step++
        }
        return result
    }

    /**
     * Steps down from [selected] past every price already tried since the last fill (logging the detour),
     * records the final pick in [noFillHistory], and returns it.
     */
    private fun applyRule(
        net: List<Pair<AdCall, BigDecimal>>,
        noFillHistory: NoFillHistory,
        rule: RuleType,
        selected: Pair<AdCall, BigDecimal>,
    ): Pair<AdCall, BigDecimal> {
        val stepped = stepDownFromSelected(net, noFillHistory, selected)
        // compareTo ignores scale, so 1.0 and 1.00 count as the same price, which equals would
        // not.
        if (stepped.second.compareTo(selected.second) != 0) {
            logDebug("${rule.label}: '${selected.first.id}' at ${selected.second.toPlainOrNull()} was already tried since the last fill; stepped down to '${stepped.first.id}' at ${stepped.second.toPlainOrNull()}")
        } else {
            logDebug("${rule.label}: -> '${stepped.first.id}' at ${stepped.second.toPlainOrNull()}")
        }
        // The final pick is always recorded, including when stepping stopped on an already tried
        // price.
        noFillHistory.record(stepped.second)
        return stepped
    }

    /** The fixed-price calls of [context], each paired with its floor price. */
    private fun collectFixedCandidates(context: PriceDiscoveryContext): List<Pair<AdCall, BigDecimal>> {
        val net = ArrayList<Pair<AdCall, BigDecimal>>()
        for (call in context.pool) {
            val ctx = call.callType
            if (ctx is CallType.Fixed) {
                // A negative floor is only logged; the call stays a candidate.
                if (ctx.floorPrice.signum() < 0) {
                    logWarn("fixed slot '${call.id}' has a negative floorPrice=${ctx.floorPrice.toPlainOrNull()}")
                }
                net.add(call to ctx.floorPrice)
            }
        }
        return net
    }

    /** The priceable slot with the lowest absolute distance to [calcPrice], then the lowest price on ties. */
    private fun selectWithinTolerance(
        calls: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // This value is the allowed distance, not a bound. Example: calcPrice 2.00 with sP 0.1
        // gives 0.20, accepting [1.80, 2.20]. At 1.90 and 2.10 (both 0.10 away), 1.90 wins.
        val maxLowerBound = calcPrice * narrowTolerance
        return calls
            .filter { calc -> (calc.second - calcPrice).abs() <= maxLowerBound }
            .minWithOrNull(compareBy({ (it.second - calcPrice).abs() }, { it.second }))
    }

    /** The priceable slot with the highest price at or below [calcPrice] (the highest real reserve wins). */
    private fun selectHighestBelow(
        calls: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? = calls
        .filter { it.second <= calcPrice }
        .maxWithOrNull(compareBy { it.second })

    /** The priceable slot with the lowest price above [calcPrice]. */
    private fun selectCheapestAbove(
        calls: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? = calls
        .filter { it.second > calcPrice }
        .minWithOrNull(compareBy { it.second })

    /** The highest-priced fixed call inside the wide band `[calcPrice*(1-sPW), calcPrice]`, or null when none is there. */
    private fun selectWideWindow(
        calls: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // Example: calcPrice 2.00 with sPW 0.3 gives 1.40, so the band is [1.40, 2.00].
        val maxLowerBound = calcPrice * wideLowerBound
        return calls
            .filter { it.second <= calcPrice && it.second >= maxLowerBound }
            .maxWithOrNull(compareBy { it.second })
    }

    private fun logDebug(message: String) {
        YieldOptimizerLog.info("CallSelector", message)
    }

    /** Logs a misconfiguration (negative floor, out-of-range snap value). */
    private fun logWarn(message: String) {
        YieldOptimizerLog.debug("CallSelector", message)
    }
}
