package ads.cache

import ads.cache2.YieldOptimizerLog
import ads.cache2.toSecondsString
import kotlin.time.Duration
import kotlin.time.DurationUnit.SECONDS
import kotlin.time.toDuration

/**
 * Estimates the inter-show interval and derives [AdPoolConfig.timeoutGrace] from
 * it, using an exponential moving average (EMA).
 *
 * Call [recordShow] each time an ad is shown. The configuration is read at each
 * call, using only the fields the formulas depend on.
 *
 * @param clock clock in milliseconds.
 * @param store optional persistence for the EMA value.
 */
class ShowIntervalEstimator(
    private val clock: () -> Long,
    private val store: EmaStore?,
) {

    /** Persistence for the EMA value. */
    interface EmaStore {
        fun load(): Double?
        fun saveEma(emaSecs: Double)
    }

    private var lastShownAtMillis: Long? = null
    /**
     * A stored value that is NaN, infinite or not positive is ignored, so the computeEmaSecs
     * fallback applies until a valid interval is recorded.
     */
    private var emaSecs: Double? = store?.load()?.takeIf { !it.let { x -> x.isInfinite() || x.isNaN() }}?.takeIf { it > 0 }

    private fun maxIntervalSecs(configuration: AdPoolConfig): Double =
        resolveTimeoutGrace(configuration.timeoutGraceEmaMax, configuration.timeoutGrace, configuration.cacheCapacity).toDouble(SECONDS)

    /** Current EMA in seconds, or the [computeEmaSecs] fallback while no EMA has been recorded. */
    fun getEmaSecs(configuration: AdPoolConfig): Double = emaSecs ?: computeEmaSecs(configuration.timeoutGrace, configuration.cacheCapacity, configuration.timeoutGraceEmaFactor)

    /** Derive timeoutGrace from the estimated inter-show interval. */
    fun getTimeoutGrace(configuration: AdPoolConfig): Duration = deriveTimeoutGrace(configuration.timeoutGrace, getEmaSecs(configuration), configuration.timeoutGraceEmaFactor, configuration.cacheCapacity)

    /**
     * Call when an ad is shown. Records the interval since the last show and
     * updates the EMA. Intervals that are not finite, not positive or longer than
     * the resolved maximum are discarded and leave the EMA unchanged.
     *
     * @return the measured sample, or null if there was no previous show to measure from.
     */
    fun recordShow(configuration: AdPoolConfig): Sample? {
        val now = clock()
        val lastMills = lastShownAtMillis
        // The baseline moves even when this interval is later discarded, so the next interval is
        // measured from this show.
        lastShownAtMillis = now
        if (lastMills == null) return null

        // Example: shows 90_000 ms apart give 90.0 s. A clock that goes backwards gives a negative
        // interval, which is discarded.
        val intervalSecs = (now - lastMills) / 1000.0
        val maxSecs = maxIntervalSecs(configuration)
        val discarded = !isWithinBounds(intervalSecs, maxSecs)
        // For a discarded interval updateEma returns the previous value, so the Sample reports the
        // unchanged or fallback EMA and nothing is saved.
        val newEma = updateEma(getEmaSecs(configuration), intervalSecs, configuration.timeoutGraceEmaAlpha, maxSecs)
        if (!discarded) {
            emaSecs = newEma
            store?.saveEma(newEma)
        }
        return Sample(intervalSecs = intervalSecs, discarded = discarded, emaSecs = newEma)
    }

    /** A measured inter-show interval and the EMA that resulted from recording it. */
    data class Sample(val intervalSecs: Double, val discarded: Boolean, val emaSecs: Double)

    /** Stateless helpers for the EMA math and configuration resolution. */
    companion object {

    /**
     * Normalize the EMA blend weight for this estimator.
     *
     * `alpha` weights the newest inter-show interval in
     * `ema = alpha * newInterval + (1 - alpha) * oldEma`: 1 means only the new
     * interval counts; near 0 means only history counts (slow to adapt). Invalid
     * values — NaN, infinite, `<= 0`, or `> 1` — mean there is no meaningful
     * weight to apply, so fall back to the default (0.3) and log it.
     */
    fun clampAlpha(alpha: Double): Double {
        return if (alpha.isInfinite() || alpha.isNaN() || alpha <= 0.0 || alpha > 1.0) {
            YieldOptimizerLog.debug("TimeoutGraceEma", "timeoutGraceEmaAlpha must be finite and in (0, 1], got $alpha; using default 0.3")
            0.3
        } else {
            alpha
        }
    }

    /**
     * The ceiling for one recorded interval. A configured [cap][configured] wins;
     * otherwise it is `capacity × 3 ×` [timeoutGrace], with capacity at least 1.
     */
    fun resolveTimeoutGrace(configured: Duration?, timeoutGrace: Duration, adCacheCapacity: Int): Duration {
        if (configured != null) return configured
        val capacity = adCacheCapacity.coerceAtLeast(1)
        // Example: timeoutGrace 10 s and capacity 2 give a 60 s ceiling. A capacity of 0 or less
        // counts as 1.
        return timeoutGrace * 3.0 * capacity
    }

    /** True if the interval is finite, positive and at most [maxSecs]. */
    private fun isWithinBounds(intervalSecs: Double, maxSecs: Double) = !intervalSecs.isInfinite() && !intervalSecs.isNaN() && intervalSecs > 0 && intervalSecs <= maxSecs

    /** EMA update: `ema = alpha * new + (1 - alpha) * old`. */
    fun updateEma(previous: Double, intervalSecs: Double, alpha: Double, maxSecs: Double): Double {
        if (!isWithinBounds(intervalSecs, maxSecs)) return previous
        val clampedAlpha = clampAlpha(alpha)
        // Example: alpha 0.3, previous 20 s, interval 30 s gives 0.3 × 30 + 0.7 × 20 = 23 s.
        return clampedAlpha * intervalSecs + (1.0 - clampedAlpha) * previous
    }

    /** Cold-start fallback in seconds: `timeoutGrace * capacity / factor`, with capacity at
     *  least 1 and an invalid or missing factor treated as 1. Used while no EMA has been recorded. */
    fun computeEmaSecs(timeoutGrace: Duration, adCacheCapacity: Int, emaFactor: Double?): Double {
        return adCacheCapacity.coerceAtLeast(1).let { capacity ->
            timeoutGrace.toDouble(SECONDS) * capacity / (emaFactor?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0.0 } ?: 1.0)
        }
    }

    /** Derives timeoutGrace as `factor × avgInterval / capacity`, falling back to [preset] when unusable. */
    fun deriveTimeoutGrace(preset: Duration, avgShowIntervalSecs: Double, emaFactor: Double?, adCacheCapacity: Int): Duration {
        if (emaFactor == null) return preset
        // Only zero capacity is short-circuited. Other inputs that make d non-positive or
        // non-finite fall back to preset below.
        if (adCacheCapacity == 0) return preset
        val d = emaFactor * avgShowIntervalSecs / adCacheCapacity
        // A finite but very large d can still convert to an infinite Duration, so that case also
        // falls back.
        return if (d.isInfinite() || d.isNaN() || d <= 0.0 || !d.toDuration(SECONDS).isFinite()) {
            YieldOptimizerLog.debug("TimeoutGraceEma", "EMA-derived timeoutGrace is not a usable duration (factor=$emaFactor, ema=${avgShowIntervalSecs}s, capacity=$adCacheCapacity); using preset ${preset.toSecondsString()}")
            preset
        } else {
            // Constrain the result between half and three times the preset.
            val dj = d.toDuration(SECONDS)
            // Example: factor 2, EMA 15 s, capacity 3 gives d = 10 s. With a 10 s preset the
            // result is kept within [5 s, 30 s].
            dj.coerceIn(preset * 0.5, preset * 3.0)
        }
    }
    }
}
