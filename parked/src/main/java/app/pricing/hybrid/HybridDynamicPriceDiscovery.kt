/*
 * Picks a bid for each ad call by popping the last entry of a working price list, and learns from
 * each fill or no-fill. The list is rebuilt lazily from an EMA floor ladder or, once nFillsSwitch
 * fills arrive, from a Bayesian model; a tripped penalty box in Bayesian mode reverts to EMA.
 * next() may swap in a short cold-start list, and onUpdate() routes outcomes through updateState,
 * which updates state, marks the list stale and persists it per ad unit. next, onUpdate, reset and
 * snapshot hold _lock.
 */
package app.pricing.hybrid

import androidx.annotation.RestrictTo
import ads.pricing.AdCall
import ads.pricing.BidResult
import ads.pricing.FloorStrategy
import ads.pricing.PenaltyBox
import ads.pricing.PriceDiscovery
import ads.pricing.PriceDiscoveryContext
import ads.pricing.PriceStorage
import ads.pricing.formatPrice
import app.cacher.Logger2
import java.math.BigDecimal
import kotlin.math.exp

/**
 * price seeds emaPrice and highestFloor; a null nFillsSwitch keeps EMA mode for good, as nothing
 * then enters or restores Bayesian mode.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class HybridDynamicPriceDiscovery(
    private val coldMode: ColdMode,
    private val price: Double,
    emaAlpha: Double,
    adjustment: Double,
    nFloors: Int,
    safeFloorPercent: Double,
    private val nFillsSwitch: Int?,
    targetFillRates: List<Double>?,
    learningRate: Double,
    priorStrength: Double,
    outlierZThreshold: Double?,
    adUnitId: String,
    private val stateStore: PriceStorage,
) : PriceDiscovery {

    /**
     * bayesian is non-null exactly while mode is BAYESIAN; each mode supplies the ladder from its
     * own state.
     */
    enum class PriceMode { EMA, BAYESIAN }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    enum class ColdMode {
        DEFAULT,
        ZERO_FIRST,
        SAFE_ZERO,
        EMA_SAFE_ZERO;

        companion object {
            /**
             * Exact name match; null or any other text gives DEFAULT.
             */
            fun fromValue(value: String?): ColdMode = when (value) {
                "ZERO_FIRST" -> ZERO_FIRST
                "SAFE_ZERO" -> SAFE_ZERO
                "EMA_SAFE_ZERO" -> EMA_SAFE_ZERO
                else -> DEFAULT
            }
        }
    }

    /**
     * Keys derive from adUnitId; emaFillKey holds highestFloor, not a fill price.
     */
    private val modeKey: String = PriceStorage.modeKey(adUnitId)
    private val emaPriceKey: String = PriceStorage.emaPriceKey(adUnitId)
    private val emaFillKey: String = PriceStorage.highestFloorKey(adUnitId)
    private val bayesMuKey: String = PriceStorage.muKey(adUnitId)
    private val bayesLogScaleKey: String = PriceStorage.logSigmaKey(adUnitId)
    private val bayesCountKey: String = PriceStorage.nObsKey(adUnitId)

    private val ema: EmaState
    private var bayesian: BayesianState? = null

    private val priors: BayesianPriors
    private var mode = PriceMode.EMA
    private var callCount = 0
    /**
     * Fills since the current mode began; EMA mode compares it with nFillsSwitch.
     */
    private var modeFillCount = 0
    private val _lock = Any()

    /**
     * Fill prices above 1e-9 gathered in EMA mode, used to seed BayesianState.
     */
    private var emaFillPrices = mutableListOf<Double>()
    /**
     * Records every outcome; triggered is read only in Bayesian mode, and a new box on each mode
     * change drops older outcomes.
     */
    private var bidHistory = PenaltyBox(withHistory = false)
    /**
     * Working list consumed from its end; rebuilt from prices when empty or stale.
     */
    private var _prices = mutableListOf<Double>()
    /**
     * While true, pickPrice skips floor trimming and rebuilds; cleared once the cold list empties.
     */
    private var inColdMode = false
    private var pricesStale = false
    private var externalFloor: Double? = null

    init {
        require(price > 0.0) { "price must be > 0" }
        require(emaAlpha in 0.0..1.0) { "emaAlpha must be in [0, 1]" }
        require(safeFloorPercent in 0.0..1.0) { "safeFloorPercent must be in [0, 1]" }
        require(adjustment > 0.0 && adjustment <= 1.0) { "adjustment must be in (0, 1]" }
        require(nFloors > 2) { "nFloors must be > 2" }
        require(nFillsSwitch == null || nFillsSwitch > 0) { "nFills must be > 0" }

        // EmaState gets nBuckets, so its ladder has nFloors entries, and priors need one target
        // rate per bucket: nFloors 5 means 4 rates.
        val nBuckets = nFloors - 1
        val resolvedFillRates = if (targetFillRates != null) {
            require(targetFillRates.size == nBuckets) { "targetFillRates must have nFloors - 1 entries" }
            targetFillRates
        } else {
            PriceMath.targetRates(lo = 0.1, hi = 0.9, n = nBuckets)
        }
        resolvedFillRates.forEach { rate ->
            require(rate > 0.0 && rate < 1.0) { "targetFillRates must all be in (0, 1)" }
        }
        // highestFloor starts adjustment above price, e.g. 1.0 and 0.1 give 1.1; restoreState may
        // overwrite both.
        ema = EmaState(emaAlpha, adjustment, safeFloorPercent, nBuckets, emaPrice = price, highestFloor = price * (1.0 + adjustment))
        priors = BayesianPriors(
            targetFillRates = resolvedFillRates,
            learningRate = learningRate,
            priorStrength = priorStrength,
            safeFloorPercent = safeFloorPercent,
            emaAlpha = emaAlpha,
            outlierZThreshold = outlierZThreshold,
        )

        // Restoring first lets the initial list reflect persisted EMA values and mode.
        restoreState()
        rebuildPrices()
        Logger2.d(TAG, "init: adUnitId=$adUnitId, context=${buildDiagnostics()}")
    }

    /**
     * fC reports the ladder length, which equals the constructor's nFloors.
     */
    private fun buildDiagnostics(): Map<String, Any?> {
        val b = bayesian
        return mapOf(
            "v" to "1.0.0",
            "t" to "hybrid",
            "iP" to price,
            "cM" to coldMode.name,
            "eA" to ema.alpha,
            "a" to ema.adjustment,
            "fC" to ema.nFloors + 1,
            "sFP" to ema.safeFloorPercent,
            "fTS" to nFillsSwitch,
            "tFRs" to priors.targetFillRates,
            "lR" to priors.learningRate,
            "pS" to priors.priorStrength,
            "oZT" to priors.outlierZThreshold,
            "m" to if (mode == PriceMode.BAYESIAN) "bayesian" else "ema",
            "nC" to callCount,
            "fIM" to modeFillCount,
            "eP" to ema.emaPrice,
            "hF" to ema.highestFloor,
            "fPs" to emaFillPrices.toList(),
            "mu" to b?.mu,
            "lS" to b?.logSigma,
            "sg" to b?.sigma,
            "muP" to b?.muPrior,
            "muPS" to b?.muPriorStrength,
            "sgP" to b?.sigmaPrior,
            "sgPS" to b?.sigmaPriorStrength,
            "nO" to b?.nObs,
        )
    }

    override val snapshot: Map<String, Any?>
        get() = synchronized(_lock) { buildDiagnostics() }

    // region PriceDiscovery

    override fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? = synchronized(_lock) {
        val floor = floorPrice.toDouble()
        // A non-finite floor returns null before any state changes.
        if (!floor.isFinite()) {
            Logger2.w(TAG, "next: non-finite floorPrice=$floor, no call made")
            return null
        }
        // Runs on a call without an active ad when no cold list is already in progress.
        if (!context.hasActive && coldMode != ColdMode.DEFAULT && !inColdMode) {
            enterColdMode()
        }
        // A used-up cold list ends cold mode, so pickPrice does its normal floor check and
        // rebuild.
        if (inColdMode && _prices.isEmpty()) {
            inColdMode = false
        }
        return pickPrice(context, floor)
    }

    /**
     * Only BidResult.Fill counts as filled, its price may be null, and non-finite prices are
     * dropped here before updateState's checks.
     */
    override fun onUpdate(adCallId: String, requestedPrice: BigDecimal, result: BidResult): Unit = synchronized(_lock) {
        Logger2.d(TAG, "update: adCallID=$adCallId, requestedPrice=${requestedPrice.formatPrice()}, result=$result")
        val filled = result is BidResult.Fill
        val fillPrice = (result as? BidResult.Fill)?.price?.toDouble()
        val req = requestedPrice.toDouble()
        if (!req.isFinite() || (fillPrice != null && !fillPrice.isFinite())) {
            Logger2.w(TAG, "update: non-finite price ignored, requested=$req, price=$fillPrice")
            return
        }
        updateState(req, filled, fillPrice)
        Logger2.d(TAG, "update: context=${buildDiagnostics()}")
    }

    /**
     * Returns to construction-time state, deletes every stored key and rebuilds from the initial
     * price; tuning parameters stay.
     */
    override fun reset() = synchronized(_lock) {
        Logger2.d(TAG, "clearState")
        mode = PriceMode.EMA
        bayesian = null
        bidHistory = PenaltyBox(withHistory = false)
        modeFillCount = 0
        emaFillPrices = mutableListOf()
        ema.emaPrice = price
        ema.highestFloor = price * (1.0 + ema.adjustment)
        inColdMode = false
        externalFloor = null
        pricesStale = false
        callCount = 0
        clearStoredState()
        rebuildPrices()
    }

    // endregion

    val prices: List<Double>
        get() = when (mode) {
            // Generated fresh on each read, separate from the consumed _prices list.
            PriceMode.BAYESIAN -> (bayesian ?: error("Bayesian mode implies bayesian != null")).prices(priors)
            PriceMode.EMA -> ema.buildFloorLadder()
        }

    /**
     * The first floor only marks the list stale for a full rebuild; a later different floor trims
     * entries strictly below it without rebuilding, e.g. [0.3, 0.5, 0.8] with floor 0.5 becomes
     * [0.5, 0.8]; a repeated floor does nothing.
     */
    fun adjustForExternalFloor(floorPrice: Double) {
        require(floorPrice.isFinite()) { "floorPrice must be finite, got $floorPrice" }
        val currentFloor = externalFloor
        when {
            currentFloor == null -> {
                externalFloor = floorPrice
                pricesStale = true
            }
            currentFloor != floorPrice -> {
                Logger2.d(TAG, "adjustForExternalFloor: floorPrice $currentFloor -> $floorPrice, trimming prices below new floor")
                externalFloor = floorPrice
                _prices.removeAll { it.isBelowFloor(floorPrice) }
            }
        }
    }

    fun flushPendingPrices() {
        if (pricesStale) {
            rebuildPrices()
            pricesStale = false
        }
    }

    /**
     * Throws when no Bayesian state exists, so it is only usable in Bayesian mode.
     */
    fun updateBayesian(bid: Double, won: Boolean) {
        (bayesian ?: error("Bayesian mode implies bayesian != null")).observe(priors, bid, won)
    }

    fun updateState(requestedPrice: Double, filled: Boolean, price: Double?) {
        require(requestedPrice.isFinite()) { "requestedPrice must be finite, got $requestedPrice" }
        require(price == null || price.isFinite()) { "price must be finite, got $price" }

        // Recording before triggered is read lets this very outcome trip the penalty box.
        val requestedBd = BigDecimal.valueOf(requestedPrice)
        val bidResult: BidResult = if (filled) {
            BidResult.Fill(price?.let { BigDecimal.valueOf(it) })
        } else {
            BidResult.NoFill
        }
        bidHistory.record(requestedBd, bidResult)

        val triggered = mode == PriceMode.BAYESIAN && bidHistory.triggered
        val useRequestedOnFillInBayesianMode = mode == PriceMode.BAYESIAN && !triggered

        // Compute effective price for state updates.
        val effectivePrice = when {
            filled && price != null -> maxOf(price, requestedPrice)
            filled && useRequestedOnFillInBayesianMode -> requestedPrice
            filled -> null
            else -> requestedPrice
        }

        // Handle triggered case: revert to EMA.
        if (triggered) {
            Logger2.d(TAG, "updateState: penalty box tripped, reverting to EMA")
            // EMA learns from this outcome when it has a price; only a fill's price seeds the new
            // EMA collection.
            effectivePrice?.let { ema.update(it, filled) }
            revertToEma(if (filled) effectivePrice else null)
            pricesStale = true
            persistState()
            return
        }

        // If no price update needed, nothing to do.
        effectivePrice ?: return

        // EmaState is updated in both modes, so it stays current for a later revert.
        ema.update(effectivePrice, filled)

        when {
            filled -> recordOutcome(effectivePrice, requestedPrice)
            // A Bayesian no-fill above 1e-9 counts as a lost bid plus a floor observation; an EMA
            // no-fill touches only EmaState.
            mode == PriceMode.BAYESIAN && requestedPrice > 1e-9 -> {
                updateBayesian(requestedPrice, false)
                checkNotNull(bayesian).observeFloor(priors, requestedPrice)
            }
        }

        // Only fills mark the list stale; after a no-fill the current list keeps draining.
        if (filled) pricesStale = true
        persistState()
    }

    // region Internals

    private fun enterColdMode() {
        Logger2.d(TAG, "entering cold mode")
        inColdMode = true
        pricesStale = false
        when (coldMode) {
            ColdMode.ZERO_FIRST -> _prices = mutableListOf(0.0)
            ColdMode.SAFE_ZERO -> {
                pricesStale = true
                flushPendingPrices()
                _prices = mutableListOf(0.0, _prices[0])
            }
            ColdMode.EMA_SAFE_ZERO -> {
                pricesStale = true
                flushPendingPrices()
                val safeFloor = _prices[_prices.size - 2]
                _prices = mutableListOf(0.0, _prices[0], safeFloor)
            }
            ColdMode.DEFAULT -> {
                inColdMode = false
            }
        }
        Logger2.d(TAG, "enterColdMode: $coldMode -> prices=$_prices")
    }

    /**
     * Outside cold mode the floor is applied and a stale list rebuilt; an empty list is always
     * rebuilt. The bid is the highest of the last entry, the floor and the max cached price: 0.8,
     * 1.0 and 1.2 give 1.2.
     */
    private fun pickPrice(context: PriceDiscoveryContext, floorPrice: Double): Pair<AdCall, BigDecimal>? {
        if (!inColdMode) {
            adjustForExternalFloor(floorPrice)
            flushPendingPrices()
        }
        if (_prices.isEmpty()) {
            Logger2.d(TAG, "next: prices empty, resetting")
            pricesStale = true
            flushPendingPrices()
        }
        val selectedPrice = _prices[_prices.size - 1]
        val adCall = context.firstInPool
        // Returning null here or below leaves the list and callCount unchanged.
        if (adCall == null) {
            Logger2.d(TAG, "next: no ad call in pool")
            return null
        }
        if (adCall.callType is FloorStrategy.FixedFloor) {
            Logger2.w(TAG, "next: Fixed calls not supported, adCallID=${adCall.id}")
            return null
        }
        val bidPrice = maxOf(selectedPrice, floorPrice).let { bid ->
            val maxPrice = context.maxCachedPrice()
            if (maxPrice != null) maxOf(bid, maxPrice.toDouble()) else bid
        }
        _prices.removeAt(_prices.lastIndex)
        callCount++
        return adCall to BigDecimal.valueOf(bidPrice)
    }

    /**
     * In Bayesian mode an outlier fill reverts to EMA seeded with it, otherwise it counts as a won
     * bid plus a floor observation at the requested price; in EMA mode the nFillsSwitch-th fill
     * switches, e.g. the third when it is 3.
     */
    private fun recordOutcome(price: Double, requestedPrice: Double) {
        modeFillCount++
        when (mode) {
            PriceMode.BAYESIAN -> {
                val b = bayesian ?: error("Required value was null.")
                if (b.isOutlier(priors, price)) {
                    revertToEma(price)
                } else {
                    updateBayesian(price, true)
                    checkNotNull(bayesian).observeFloor(priors, requestedPrice)
                }
            }
            PriceMode.EMA -> {
                val sf = nFillsSwitch ?: return
                if (price > 1e-9) emaFillPrices.add(price)
                if (modeFillCount == sf) enterBayesianMode()
            }
        }
    }

    /**
     * Seeds the model from collected fill prices and emaPrice, with a fresh penalty box;
     * updateState then marks the list stale, so the Bayesian ladder appears at the next flush.
     */
    private fun enterBayesianMode() {
        Logger2.d(TAG, "enterBayesian")
        bayesian = BayesianState.fromPrices(emaFillPrices, ema.emaPrice)
        mode = PriceMode.BAYESIAN
        emaFillPrices.clear()
        modeFillCount = 0
        bidHistory = PenaltyBox(withHistory = false)
    }

    /**
     * A fill price above 1e-9 starts the new collection while modeFillCount restarts at 0, so the
     * next switch may seed from one extra price.
     */
    private fun revertToEma(value: Double?) {
        Logger2.d(TAG, "revertToEma: value=$value")
        bayesian = null
        mode = PriceMode.EMA
        emaFillPrices = if (value != null && value > 1e-9) mutableListOf(value) else mutableListOf()
        modeFillCount = 0
        bidHistory = PenaltyBox(withHistory = false)
    }

    private fun rebuildPrices() {
        _prices = prices.toMutableList()
    }

    /**
     * EMA values are always written; Bayesian fields are written when present, otherwise removed
     * with mode ema, but only if nFillsSwitch is set. logSigma is stored and restoreState turns it
     * back with exp.
     */
    private fun persistState() {
        stateStore.putPrice(emaPriceKey, BigDecimal.valueOf(ema.emaPrice))
        stateStore.putPrice(emaFillKey, BigDecimal.valueOf(ema.highestFloor))

        val state = bayesian
        when {
            state != null -> {
                stateStore.putString(modeKey, "bayesian")
                stateStore.putPrice(bayesMuKey, BigDecimal.valueOf(state.mu))
                stateStore.putPrice(bayesLogScaleKey, BigDecimal.valueOf(state.logSigma))
                stateStore.putPrice(bayesCountKey, BigDecimal.valueOf(state.nObs.toLong()))
            }
            nFillsSwitch != null -> {
                stateStore.putString(modeKey, "ema")
                stateStore.remove(bayesMuKey)
                stateStore.remove(bayesLogScaleKey)
                stateStore.remove(bayesCountKey)
            }
        }
    }

    private fun clearStoredState() {
        stateStore.remove(modeKey)
        stateStore.remove(emaPriceKey)
        stateStore.remove(emaFillKey)
        stateStore.remove(bayesMuKey)
        stateStore.remove(bayesLogScaleKey)
        stateStore.remove(bayesCountKey)
    }

    /**
     * Missing or non-finite EMA values keep the constructor defaults. Bayesian mode returns only
     * with nFillsSwitch set, stored mode bayesian and finite mu and logSigma; a missing count
     * becomes 0.
     */
    private fun restoreState() {
        val storedEmaPrice = stateStore.getPrice(emaPriceKey)?.toDouble()
        val storedFillPrice = stateStore.getPrice(emaFillKey)?.toDouble()
        storedEmaPrice?.takeIf { it.isFinite() }?.let { ema.emaPrice = it }
        storedFillPrice?.takeIf { it.isFinite() }?.let { ema.highestFloor = it }

        if (nFillsSwitch == null || stateStore.getString(modeKey) != "bayesian") return
        val mu = stateStore.getPrice(bayesMuKey)?.toDouble()
        val logSigma = stateStore.getPrice(bayesLogScaleKey)?.toDouble()
        val nObs = stateStore.getPrice(bayesCountKey)?.toInt() ?: 0
        if (mu == null || !mu.isFinite()) return
        if (logSigma == null || !logSigma.isFinite()) return

        bayesian = BayesianState.fromParams(
            mu = mu,
            sigma = exp(logSigma),
            nObs = nObs,
        )
        mode = PriceMode.BAYESIAN
    }

    /**
     * Strict comparison, so an entry equal to the floor stays.
     */
    private fun Double.isBelowFloor(floorPrice: Double): Boolean = this < floorPrice

    companion object {
        private const val TAG = "HybridDynamicPriceDiscovery"
    }
}
