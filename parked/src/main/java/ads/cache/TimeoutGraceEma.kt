package ads.cache

import app.cacher.Logger
import app.cacher.formatted
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/**
 * Tracks an exponential moving average (EMA) of the intervals between successive recorded shows
 * and derives the effective timeout grace window from it.
 *
 * While no EMA is known, it is derived from the preset `timeoutGrace` (see [scaledTimeoutGrace]).
 *
 * With an `emaFactor` set, the effective timeout grace is derived from the EMA (via [emaOrDefault]):
 * `timeoutGrace = clamp(avgShowInterval * emaFactor / adCacheCapacity, timeoutGrace/2, timeoutGrace*3)`.
 * Without one, or when the result is not usable, the preset timeoutGrace is used.
 *
 * Each measured interval is checked against an outlier threshold: the configured timeout, or else
 * `3 * timeoutGrace * adCacheCapacity`. A [Sample.discarded] outlier does not update the EMA, but the
 * show still becomes the baseline for the next interval.
 *
 * The EMA survives process death through the optional [EmaStore]: it is loaded once at construction
 * and saved after every sample that is not discarded.
 *
 * @param now the current time in milliseconds.
 * @param store optional persistence for the EMA (null keeps it in memory only).
 */
class TimeoutGraceEma(private val now: () -> Long, private val store: EmaStore?) {

    /** Persists the EMA so it survives process death. */
    interface EmaStore {
        /** Stores the latest EMA in seconds. */
        fun save(emaSecs: Double)

        /**
         * Loads the persisted EMA, or null if none was stored yet.
         *
         * Called once during [TimeoutGraceEma] construction.
         */
        fun load(): Double?
    }

    /** The measured [intervalSecs], whether it was [discarded] as an outlier, and the EMA it produced. */
    data class Sample(val intervalSecs: Double, val discarded: Boolean, val emaSecs: Double)

    // Seeded from the store; replaced by every recorded show.
    private var emaSecs: Double? = loadStoredEma()
    /**
     * Null until the first recordShow, which only sets the baseline and returns no sample.
     */
    private var lastShowMillis: Long? = null

    /**
     * The current EMA in seconds, or a value derived from the preset (see [scaledTimeoutGrace])
     * while none is known.
     */
    fun emaOrDefault(configuration: AdConfiguration): Double =
        emaSecs ?: scaledTimeoutGrace(
            configuration.timeoutGrace,
            configuration.adCacheCapacity,
            configuration.emaFactor,
        )

    /** Effective timeout grace window (see [presetOrEmaTimeout]). */
    fun timeoutGrace(configuration: AdConfiguration): Duration = presetOrEmaTimeout(
        configuration.timeoutGrace,
        emaOrDefault(configuration),
        configuration.emaFactor,
        configuration.adCacheCapacity,
    )

    /**
     * Updates the EMA with the interval since the previous show and returns a [Sample] describing
     * the measured interval, outlier status, and updated EMA.
     *
     * Outliers are reported with [Sample.discarded] = true, do **not** update the EMA and are not
     * saved. Returns null for the first show (no baseline yet).
     */
    fun recordShow(configuration: AdConfiguration): Sample? {
        val now = this.now()
        val previous = lastShowMillis
        // The baseline moves on every call, including the first show and discarded outliers, so
        // the next interval is measured from this show.
        lastShowMillis = now
        previous ?: return null
        // Milliseconds to seconds, for example 45_000 ms gives 45.0 s.
        val intervalSecs = (now - previous) / 1_000.0
        val outlierSecs = timeoutGraceSecs(configuration)
        val discarded = intervalSecs > outlierSecs
        // While no EMA is known, the first interval is blended with the preset-derived fallback.
        // For example, with alpha 0.3, a previous value of 60 s and an interval of 40 s, the
        // result is 0.3*40 + 0.7*60 = 54 s.
        val newEma = emaUpdate(emaOrDefault(configuration), intervalSecs, configuration.emaAlpha, outlierSecs)
        emaSecs = newEma
        if(!discarded) {
            store?.save(newEma)
        }

        return Sample(intervalSecs, discarded, newEma)
    }

    /**
     * Infinite, NaN and non-positive stored values are dropped, so the preset-derived fallback is
     * used instead.
     */
    private fun loadStoredEma(): Double? = store?.load()?.takeUnless {
        it.isInfinite() || it.isNaN() || it <= 0.0
    }

    private fun timeoutGraceSecs(configuration: AdConfiguration) = effectiveTimeoutGrace(
        configuration.configuredTimeout,
        configuration.timeoutGrace,
        configuration.adCacheCapacity,
    ).toDouble(DurationUnit.SECONDS)

    companion object {
        // Used when the configured alpha is not finite or lies outside (0, 1].
        const val DEFAULT_EMA_ALPHA = 0.3


        /**
         * The outlier threshold: the configured [configuredTimeout] when set, otherwise the
         * [defaultTimeoutGrace] multiplied by 3 and by the ad cache capacity (at least 1).
         */
        fun effectiveTimeoutGrace(configuredTimeout: Duration?, defaultTimeoutGrace: Duration, adCacheCapacity: Int): Duration =
            configuredTimeout ?: (defaultTimeoutGrace * 3.0 * adCacheCapacity.coerceAtLeast(1))

        /**
         * The fallback EMA in seconds while none is known: the preset [defaultTimeoutGrace] multiplied
         * by the ad cache capacity (at least 1) and divided by a finite, positive [emaFactor] (else 1),
         * which [presetOrEmaTimeout] maps back to the preset.
         */
        fun scaledTimeoutGrace(defaultTimeoutGrace: Duration, adCacheCapacity: Int, emaFactor: Double?): Double {
            // A capacity of zero or less counts as 1, which keeps the result finite and positive
            // for a positive preset.
            val capacity = adCacheCapacity.coerceAtLeast(1)
            val factor = emaFactor?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
            // For example, with a preset of 10 s, capacity 3 and factor 1.5, this gives 10*3/1.5 =
            // 20 s. presetOrEmaTimeout turns that into 20*1.5/3 = 10 s, the preset again.
            return defaultTimeoutGrace.toDouble(DurationUnit.SECONDS) * capacity / factor
        }

        fun sanitizeAlpha(alpha: Double): Double {
            if(!alpha.isFinite() || alpha <= 0.0 || alpha > 1.0) {
                Logger.warn(TAG, "timeoutGraceEmaAlpha must be finite and in (0, 1], got $alpha; using default $DEFAULT_EMA_ALPHA")
                return DEFAULT_EMA_ALPHA
            }

            return alpha
        }

        /**
         * The next EMA after a new [intervalSecs] is recorded. An interval above [outlierSecs]
         * is discarded and does **not** update the EMA; otherwise
         * `ema = alpha * intervalSecs + (1 - alpha) * previousEma`, with [alpha] sanitized by
         * [sanitizeAlpha].
         */
        fun emaUpdate(previousEmaSecs: Double, intervalSecs: Double, alpha: Double, outlierSecs: Double): Double {
            // Outliers return early, so their alpha is never checked or warned about.
            if (intervalSecs > outlierSecs) return previousEmaSecs
            val a = sanitizeAlpha(alpha)
            return a * intervalSecs + (1 - a) * previousEmaSecs
        }

        /**
         * The effective timeout grace window. When [emaFactor] is null or [adCacheCapacity] is zero
         * the preset [timeoutGrace] is returned unchanged. Otherwise the raw [avgShowIntervalSecs] EMA
         * is scaled by the factor and capacity into a per-call grace window - the time between shows
         * times the factor, split across the cache capacity. A non-positive, infinite, or overflowing
         * result falls back to the preset [timeoutGrace]. Finite, positive results are clamped to the
         * `0.5x`-`3x` band around the preset.
         */
        fun presetOrEmaTimeout(timeoutGrace: Duration, avgShowIntervalSecs: Double, emaFactor: Double?, adCacheCapacity: Int): Duration {
            emaFactor ?: return timeoutGrace
            // Returning here avoids dividing by zero. A negative capacity gives a negative result,
            // which falls back below.
            if (adCacheCapacity == 0) return timeoutGrace

            // emaFactor is the target interval multiplier. Effective timeout is the EMA (the
            // interval) times the factor, divided by the cache capacity.
            val computed = (avgShowIntervalSecs * (emaFactor)) / adCacheCapacity

            // NaN must be rejected before .seconds is read, since converting NaN to a Duration
            // throws. A huge finite value becomes an infinite Duration and is caught by the last
            // check.
            if(computed.isInfinite() || computed.isNaN() || computed <= 0 || !computed.seconds.isFinite()) {
                Logger.warn(TAG, "EMA-derived timeoutGrace is not a usable duration (factor=$emaFactor, ema=${avgShowIntervalSecs}s, capacity=$adCacheCapacity); using preset ${timeoutGrace.formatted()}")
                return timeoutGrace
            }

            // For example, with a preset of 10 s, a computed 40 s becomes 30 s and a computed 2 s
            // becomes 5 s.
            return computed.seconds.coerceIn(timeoutGrace * 0.5, timeoutGrace * 3.0)
        }

        private const val TAG = "TimeoutGraceEma"
    }


}
