package ads.pricing.hybrid

import ads.cache2.YieldOptimizerLog
import ads.pricing.AdCall
import ads.pricing.AdResult2
import ads.pricing.CallType
import ads.pricing.OutputExt
import ads.pricing.PriceDiscoveryCallback
import ads.pricing.PriceDiscoveryContext
import ads.pricing.PriceStabilityMonitor
import ads.pricing.PriceStore
import ads.pricing.toPlainOrNull
import java.math.BigDecimal
import kotlin.math.exp

/**
 * HybridDynamicPriceDiscovery.
 *
 * Starts in EMA mode. After `nFillsSwitch` fills it switches to a Bayesian price model, and
 * reverts to EMA when a fill is an outlier or the penalty box trips.
 *
 * The callback methods synchronize on [lock].
 * State keys are derived from the ad unit id.
 *
 * `price` seeds the EMA price and the highest floor. `adjustment` must be in (0, 1].
 * Validations throw IllegalArgumentException. A cold mode can be parsed from a string with
 * [ColdMode.ColdModeParser.parse], which falls back to [ColdMode.DEFAULT].
 */
class HybridPriceDiscovery(
    coldMode: ColdMode,
    price: Double,
    emaAlpha: Double,
    adjustment: Double,
    nFloors: Int,
    safeFloorPercent: Double,
    nFillsSwitch: Int?,
    targetFillRates: List<Double>?,
    learningRate: Double,
    priorStrength: Double,
    outlierZThreshold: Double?,
    adUnitId: String,
    stateStore: PriceStore,
) : PriceDiscoveryCallback {

    private val coldMode: ColdMode = coldMode
    private val nFillsSwitch: Int? = nFillsSwitch

    private val stateStore: PriceStore = stateStore
    private val price: Double = price
    private var pricingMode = PricingMode.EMA
    private var bayesian: PriceModel? = null
    private var penaltyBox = PriceStabilityMonitor(forced = false)
    /**
     * Counts fills in the current mode only. It goes back to 0 on every mode change, so the switch
     * fires nFillsSwitch fills after the last revert.
     */
    private var fillCount = 0
    /**
     * Fill prices collected in EMA mode and handed to PriceModel.fromEma on the switch.
     */
    private var emaPrices = mutableListOf<Double>()
    /**
     * Working list, consumed from the end, highest price first.
     */
    private var prices = mutableListOf<Double>()
    private val lock = Any()

    private val modeKey = PriceStore.modeKey(adUnitId)
    private val emaPriceKey = PriceStore.emaPriceKey(adUnitId)
    private val highestFloorKey = PriceStore.highestFloorKey(adUnitId)
    private val muKey = PriceStore.muKey(adUnitId)
    private val lambdaKey = PriceStore.logSigmaKey(adUnitId)
    private val nOKey = PriceStore.nObsKey(adUnitId)

    private val emaModel: EmaFloorModel
    private val bayesianParams: PricingConfig

    init {
        require(price > 0) { "price must be > 0" }
        require(0.0 <= emaAlpha && emaAlpha <= 1.0) { "emaAlpha must be in [0, 1]" }
        require(0.0 <= safeFloorPercent && safeFloorPercent <= 1.0) { "safeFloorPercent must be in [0, 1]" }
        require(adjustment > 0 && adjustment <= 1) { "adjustment must be in (0, 1]" }
        // The EMA model gets nFloors - 1 floors and divides by its own nFloors - 1. 3 is therefore
        // the smallest value that avoids a zero divisor. Its ladder plus the safe floor yields
        // nFloors prices.
        require(nFloors > 2) { "nFloors must be > 2" }
        require(nFillsSwitch == null || nFillsSwitch > 0) { "nFills must be > 0" }

        val rns = if (targetFillRates != null) {
            // One target fill rate per floor of the EMA ladder, not counting the safe floor.
            require(targetFillRates.size == nFloors - 1) { "targetFillRates must have nFloors - 1 entries" }
            targetFillRates
        } else {
            NormalDistribution.linspace(0.1, 0.9, nFloors - 1)
        }
        for (rn in rns) {
            require(rn > 0 && rn < 1) { "targetFillRates must all be in (0, 1)" }
        }

        // Seeds highestFloor one adjustment step above price: price 2.0 with adjustment 0.5 gives
        // 3.0. reset() repeats this formula.
        emaModel = EmaFloorModel(
            emaAlpha = emaAlpha,
            adjustment = adjustment,
            safeFloorPercent = safeFloorPercent,
            nFloors = nFloors - 1,
            emaPrice = price,
            highestFloor = price * (adjustment + 1.0),
        )
        bayesianParams = PricingConfig(
            targetFillRates = rns,
            learningRate = learningRate,
            priorStrength = priorStrength,
            safeFloorPercent = safeFloorPercent,
            emaAlpha = emaAlpha,
            outlierZThreshold = outlierZThreshold,
        )

        // Runs after both models exist and before reloadPrices, so the first ladder comes from
        // stored values and the restored mode.
        restoreState()
        reloadPrices()
        logInfo("init: adUnitId=$adUnitId, context=${buildDiagnostics()}")
    }

    // ---- Cold mode state ----
    // True while the price list seeded by the cold mode is being used.
    private var coldModeActive = false

    // Last external floor seen by adjustForExternalFloor.
    private var lastExternalFloor: Double? = null

    // True when the price list must be rebuilt from the current model.
    private var needsReset = false

    private var adCallCount = 0

    // ---- Diagnostics snapshot ----
    private fun buildDiagnostics(): Map<String, Any?> = mapOf(
        "v" to "1.0.0",
        "t" to "hybrid",
        "iP" to price,
        "cM" to coldMode.name,
        "eA" to emaModel.emaAlpha,
        "a" to emaModel.adjustment,
        "fC" to emaModel.nFloors + 1,
        "sFP" to emaModel.safeFloorPercent,
        "fTS" to nFillsSwitch,
        "tFRs" to bayesianParams.targetFillRates,
        "lR" to bayesianParams.learningRate,
        "pS" to bayesianParams.priorStrength,
        "oZT" to bayesianParams.outlierZThreshold,
        "m" to if (pricingMode == PricingMode.BAYESIAN) "bayesian" else "ema",
        "nC" to adCallCount,
        "fIM" to fillCount,
        "eP" to emaModel.emaPrice,
        "hF" to emaModel.highestFloor,
        "fPs" to emaPrices.toList(),
        "mu" to bayesian?.mu,
        "lS" to bayesian?.logSigma,
        "sg" to bayesian?.sigma,
        "muP" to bayesian?.muPrior,
        "muPS" to bayesian?.muPriorStd,
        "sgP" to bayesian?.sigmaPrior,
        "sgPS" to bayesian?.sigmaPriorStd,
        "nO" to bayesian?.observationCount,
    )

    /** Switches to Bayesian mode, seeding the model from the collected EMA fills. */
    private fun enterBayesianMode() {
        logInfo("enterBayesian")
        // Reads emaPrices before they are cleared below.
        bayesian = PriceModel.fromFillPrices(emaPrices, emaModel.emaPrice)
        pricingMode = PricingMode.BAYESIAN
        emaPrices.clear()
        fillCount = 0
        penaltyBox = PriceStabilityMonitor(false)
    }

    /** Seeds the price list according to [coldMode]. */
    private fun enterColdMode() {
        logInfo("entering cold mode")
        coldModeActive = true
        needsReset = false
        // prices is consumed from the end, so each list below is called in reverse order.
        when (coldMode) {
            ColdMode.DEFAULT -> {
                // No cold-mode prices.
                coldModeActive = false
            }
            ColdMode.ZERO_FIRST -> {
                // A single call at 0.0.
                prices = mutableListOf(0.0)
            }
            ColdMode.SAFE_ZERO -> {
                needsReset = true
                // Rebuilds the ladder from the current model first, so prices[0] is its safe floor
                // rather than a leftover or cold-mode value.
                flushPendingReset()
                // Calls go out at the safe floor, then at 0.0.
                prices = mutableListOf(0.0, prices[0])
            }
            ColdMode.EMA_SAFE_ZERO -> {
                needsReset = true
                flushPendingReset()
                // Second-highest entry of the ascending ladder. This needs at least two entries;
                // the EMA ladder has nFloors >= 3.
                val medianPrice = prices[prices.size - 2]
                // Calls go out at medianPrice, then the safe floor, then 0.0.
                prices = mutableListOf(0.0, prices[0], medianPrice)
            }
        }
        logInfo("enterColdMode: $coldMode -> prices=$prices")
    }

    private fun logInfo(m: String) {
        YieldOptimizerLog.info("HybridDynamicPriceDiscovery", m)
    }

    private fun logWarn(m: String) {
        YieldOptimizerLog.debug("HybridDynamicPriceDiscovery", m)
    }

    private fun nextFloor(context: PriceDiscoveryContext, floorPrice: Double): Pair<AdCall, BigDecimal>? {
        // Outside cold mode, follow the external floor and apply any pending reload.
        if (!coldModeActive) {
            // Skipped in cold mode so the seeded list is neither trimmed nor replaced by a reload.
            adjustForExternalFloor(floorPrice)
            flushPendingReset()
        }

        // A trim in adjustForExternalFloor or a used-up list can leave prices empty, so it is
        // reloaded before the last entry is read.
        if (prices.isEmpty()) {
            logInfo("next: prices empty, resetting")
            needsReset = true
            flushPendingReset()
        }

        val lastPrice = prices[prices.size - 1]
        // The price is removed only after a dynamic call is found, so a missing or unsupported
        // call does not use up a ladder step.
        val firstCall = context.firstInPool() ?: run {
            logInfo("next: no ad call in pool")
            return null
        }
        if (firstCall.callType !is CallType.Dynamic) {
            val ct = firstCall.callType
            val id = firstCall.id
            logWarn("next: $ct calls not supported, adCallID=$id")
            return null
        }

        // Never bids below the external floor or the best cached price. For example, ladder top
        // 1.2, floor 1.5 and cached 1.8 bid 1.8.
        val priceToBid = maxOf(lastPrice, floorPrice)
        val cachedPrice = context.maxCachedPrice()
        val finalPrice = if (cachedPrice != null) maxOf(priceToBid, cachedPrice.toDouble()) else priceToBid
        prices.removeAt(prices.size - 1)
        adCallCount += 1
        return Pair(firstCall, BigDecimal.valueOf(finalPrice))
    }

    /** Records a fill at [price] in the current pricing mode. */
    private fun recordOutcome(price: Double, floor: Double) {
        fillCount += 1

        when (pricingMode) {
            PricingMode.EMA -> {
                // Without nFillsSwitch, EMA mode is permanent; fills are still counted above.
                val switchAt = nFillsSwitch ?: return
                // Near-zero fills are not collected.
                if (price > 1e-9) {
                    emaPrices.add(price)
                }
                // Near-zero fills count towards the switch even though they are not collected.
                if (fillCount == switchAt) {
                    enterBayesianMode()
                }
            }

            PricingMode.BAYESIAN -> {
                // An outlier drops the Bayesian model and seeds EMA mode with this fill.
                if (checkNotNull(bayesian).isOutlier(bayesianParams, price)) {
                    revertToEma(price)
                } else {
                    updateBayesian(price, true)
                    // floor is the requested price, not the fill price.
                    checkNotNull(bayesian).updateEma(bayesianParams, floor)
                }
            }
        }
    }

    /**
     * Writes the state to the PriceStore:
     *   - the EMA price and highest floor always;
     *   - mode "bayesian" with μ, log σ and nO while a Bayesian model exists;
     *   - otherwise, when switching is enabled, mode "ema" and the Bayesian keys removed.
     */
    private fun persistState() {
        stateStore.putPrice(emaPriceKey, BigDecimal.valueOf(emaModel.emaPrice))
        stateStore.putPrice(highestFloorKey, BigDecimal.valueOf(emaModel.highestFloor))
        val model = bayesian
        if (model != null) {
            stateStore.putString(modeKey, "bayesian")
            stateStore.putPrice(muKey, BigDecimal.valueOf(model.mu))
            stateStore.putPrice(lambdaKey, BigDecimal.valueOf(model.logSigma))
            stateStore.putPrice(nOKey, BigDecimal.valueOf(model.observationCount.toLong()))
        } else if (nFillsSwitch != null) {
            stateStore.putString(modeKey, "ema")
            stateStore.remove(muKey)
            stateStore.remove(lambdaKey)
            stateStore.remove(nOKey)
        }
    }

    /** Removes all stored state keys for this ad unit. */
    private fun clearStoredState() {
        stateStore.remove(modeKey)
        stateStore.remove(emaPriceKey)
        stateStore.remove(highestFloorKey)
        stateStore.remove(muKey)
        stateStore.remove(lambdaKey)
        stateStore.remove(nOKey)
    }

    /** Rebuilds the working price list from the current model. */
    private fun reloadPrices() {
        prices = currentPrices().toMutableList()
    }

    /**
     * Restores the EMA price, the highest floor and, when stored, the Bayesian model from the store.
     */
    private fun restoreState() {
        val storedEma = stateStore.getPrice(emaPriceKey)?.toDouble()
        val storedEhp = stateStore.getPrice(highestFloorKey)?.toDouble()
        // Non-finite stored values are ignored, keeping the constructor seeds.
        if (storedEma != null && !storedEma.isInfinite() && !storedEma.isNaN()) emaModel.emaPrice = storedEma
        if (storedEhp != null && !storedEhp.isInfinite() && !storedEhp.isNaN()) emaModel.highestFloor = storedEhp
        // Bayesian state is restored only when switching is enabled.
        if (nFillsSwitch == null) return
        if (stateStore.getString(modeKey) != "bayesian") return
        val storedMu = stateStore.getPrice(muKey)?.toDouble()
        val storedLambda = stateStore.getPrice(lambdaKey)?.toDouble()
        // A missing observation count restores as 0.
        val storedN = stateStore.getPrice(nOKey)?.toInt() ?: 0
        if (storedMu == null || storedMu.isInfinite() || storedMu.isNaN()) return
        if (storedLambda == null || storedLambda.isInfinite() || storedLambda.isNaN()) return
        // The store holds log σ; exp turns it back into σ.
        bayesian = PriceModel.create(storedMu, exp(storedLambda), storedN)
        // fillCount and emaPrices are not stored, so they start empty after a restore.
        pricingMode = PricingMode.BAYESIAN
    }

    /**
     * Reverts to EMA mode with a fresh [PriceStabilityMonitor]. A [seedPrice] above 1e-9
     * becomes the first EMA observation.
     */
    private fun revertToEma(seedPrice: Double?) {
        logInfo("revertToEma: value=$seedPrice")
        bayesian = null
        pricingMode = PricingMode.EMA
        // fillCount starts at 0 even when a seed is kept, so the seed does not count towards the
        // next switch.
        emaPrices = if (seedPrice != null && seedPrice > 1e-9) mutableListOf(seedPrice) else mutableListOf()
        fillCount = 0
        penaltyBox = PriceStabilityMonitor(false)
    }

    // ---- Public API ----

    /** Returns the next ad call to dispatch and the bid price, or null if none available. */
    override fun requestFloor(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? {
        synchronized(lock) {
            val floor = floorPrice.toDouble()
            // Rejected here because adjustForExternalFloor would otherwise throw on it.
            if (floor.isInfinite() || floor.isNaN()) {
                logWarn("next: non-finite floorPrice=$floor, no call made")
                return null
            }
            // Runs on a request made with no active call when no cold list is already in progress.
            if (!context.hasActive() && coldMode != ColdMode.DEFAULT && !coldModeActive) {
                enterColdMode()
            }
            // Cold-mode prices used up: back to normal calling.
            if (coldModeActive && prices.isEmpty()) {
                coldModeActive = false
            }
            return nextFloor(context, floor)
        }
    }

    /**
     * Restores the constructor seeds and clears the store. reloadPrices then builds the EMA ladder
     * because pricingMode is EMA again. With lastExternalFloor null, the next external floor
     * schedules a reload.
     */
    override fun reset() {
        synchronized(lock) {
            logInfo("clearState")
            pricingMode = PricingMode.EMA
            bayesian = null
            penaltyBox = PriceStabilityMonitor(false)
            fillCount = 0
            emaPrices = mutableListOf()
            emaModel.emaPrice = price
            emaModel.highestFloor = price * (emaModel.adjustment + 1.0)
            coldModeActive = false
            lastExternalFloor = null
            needsReset = false
            adCallCount = 0
            clearStoredState()
            reloadPrices()
        }
    }

    override fun reportResult(adCallId: String, requestedPrice: BigDecimal, result: AdResult2) {
        synchronized(lock) {
            logInfo("update: adCallID=$adCallId, requestedPrice=${requestedPrice.toPlainOrNull()}, result=$result")
            val filled = result is AdResult2.Fill
            // null for no-fills and for fills without a price.
            val price: Double? = (result as? AdResult2.Fill)?.price?.toDouble()
            val reqPrice = requestedPrice.toDouble()
            // Filtered here because the require checks in updateState would otherwise throw.
            if (reqPrice.isInfinite() || reqPrice.isNaN() || (price != null && (price.isInfinite() || price.isNaN()))) {
                logWarn("update: non-finite price ignored, requested=$reqPrice, price=$price")
                return
            }
            updateState(reqPrice, filled, price)
            logInfo("update: context=${buildDiagnostics()}")
        }
    }

    override fun makeEventData(outputExt: OutputExt?): Map<String, Any?> = synchronized(lock) { buildDiagnostics() }

    /** Returns the current price ladder (ascending). Not synchronized. */
    fun currentPrices(): List<Double> = when (pricingMode) {
        PricingMode.BAYESIAN -> checkNotNull(bayesian) { "Bayesian mode implies bayesian != null" }.buildPriceLadder(bayesianParams)
        PricingMode.EMA -> emaModel.floorPrices()
    }

    /**
     * Syncs with an externally-set floor price. The first value is recorded and schedules a
     * price reload; when [floorPrice] changes later, prices below the new value are dropped.
     */
    fun adjustForExternalFloor(floorPrice: Double) {
        require(!floorPrice.isInfinite() && !floorPrice.isNaN()) { "floorPrice must be finite, got $floorPrice" }
        val prevCallFloor = lastExternalFloor
        when {
            // First floor seen: only a reload is scheduled, and nextFloor flushes it straight
            // after.
            prevCallFloor == null -> {
                lastExternalFloor = floorPrice
                needsReset = true
            }
            // An unchanged floor does nothing.
            prevCallFloor != floorPrice -> {
                logInfo("adjustForExternalFloor: floorPrice $prevCallFloor -> $floorPrice, " +
                        "trimming prices below new floor")
                lastExternalFloor = floorPrice
                // May leave prices empty; nextFloor then reloads.
                prices.removeAll { p -> p < floorPrice }
            }
        }
    }

    /** Reloads the price list if a reload is pending. */
    fun flushPendingReset() {
        if (needsReset) {
            reloadPrices()
            needsReset = false
        }
    }

    /** Applies a fill or no-fill at [price] to the Bayesian model. */
    fun updateBayesian(price: Double, filled: Boolean) {
        checkNotNull(bayesian) { "Bayesian mode implies bayesian != null" }.update(bayesianParams, price, filled)
    }

    /** Main entry point. Gated by the penalty box, then outlier rejection, then normal update. */
    fun updateState(requestedPrice: Double, filled: Boolean, price: Double?) {
        require(!requestedPrice.isInfinite() && !requestedPrice.isNaN()) { "requestedPrice must be finite, got $requestedPrice" }
        require(price == null || (!price.isInfinite() && !price.isNaN())) { "price must be finite, got $price" }
        // The penalty box sees every result in both modes, but only triggers a revert in Bayesian
        // mode.
        penaltyBox.recordResult(BigDecimal.valueOf(requestedPrice), if (filled) AdResult2.Fill(price?.let{BigDecimal.valueOf(price)}) else AdResult2.NoFill)

        val shouldRevert = pricingMode == PricingMode.BAYESIAN && penaltyBox.shouldSkip()
        val outlierEnabled = pricingMode == PricingMode.BAYESIAN && !shouldRevert

        // Resolve the price used for the update.
        // Fill with price: the higher of price and requested price. Fill without price: the
        // requested price while outlier checks apply. No-fill: the requested price.
        val resolvedPrice: Double? = when {
            // For example, a fill at 0.8 on a 1.0 request resolves to 1.0.
            filled && price != null -> maxOf(price, requestedPrice)
            filled && outlierEnabled -> requestedPrice
            filled -> null  // no price and outlier checks off: no update
            else -> requestedPrice
        }

        if (shouldRevert) {
            logInfo("updateState: penalty box tripped, reverting to EMA")
            if (resolvedPrice != null) {
                // The EMA model takes this result before the revert, so EMA mode resumes from it.
                emaModel.recordFill(resolvedPrice, filled)
            }
            revertToEma(if (filled) resolvedPrice else null)
            // The next request rebuilds the ladder from the EMA model.
            needsReset = true
            persistState()
            return
        }

        // A fill without a price and with outlier checks off changes nothing, not even fillCount.
        if (resolvedPrice == null) return

        // The EMA model is updated in both modes, so enterBayesianMode and a later revert start
        // from current values.
        emaModel.recordFill(resolvedPrice, filled)
        if (filled) {
            // A no-fill requested at 1e-9 or less leaves the Bayesian model untouched; the EMA
            // model has still recorded it.
            recordOutcome(price = resolvedPrice, floor = requestedPrice)
        } else if (pricingMode == PricingMode.BAYESIAN && requestedPrice > 1e-9) {
            // No-fill: update Bayesian with the requested price.
            updateBayesian(requestedPrice, false)
            checkNotNull(bayesian).updateEma(bayesianParams, requestedPrice)
        }
        // Only fills force a reload. After a no-fill, the remaining lower prices keep being
        // called.
        if (filled) needsReset = true
        persistState()
    }

    /** How the price list is seeded when the context has no active ad call. */
    enum class ColdMode {
        DEFAULT,
        ZERO_FIRST,
        SAFE_ZERO,
        EMA_SAFE_ZERO;

        /**
         * Matching is exact, so "zero_first" falls back to DEFAULT.
         */
        companion object ColdModeParser {
            /** Parses [value]; unknown or null inputs fall back to [DEFAULT]. */
            fun parse(value: String?): ColdMode = when (value) {
                "ZERO_FIRST" -> ZERO_FIRST
                "SAFE_ZERO" -> SAFE_ZERO
                "EMA_SAFE_ZERO" -> EMA_SAFE_ZERO
                else -> DEFAULT
            }
        }
    }

    internal enum class PricingMode { EMA, BAYESIAN }
}
