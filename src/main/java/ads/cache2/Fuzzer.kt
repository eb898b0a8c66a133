package ads.cache2

import ads.pricing.hybrid.NormalDistribution
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.random.Random

object Fuzzer {

    /**
     * Returns null when the range is empty or unbounded, e.g. when value is 0 or both fractions
     * are 0; callers then return the input unchanged. Example: value -50, lower 0.2, upper 0.1
     * gives [-60, -45].
     */
    private fun computeBounds(value: Double, lowerPercent: Double, upperPercent: Double): Pair<Double, Double>? {
        val abs = abs(value)
        val lo = value - lowerPercent * abs
        val hi = value + upperPercent * abs
        val width = hi - lo
        if (width.isInfinite() || width.isNaN() || hi <= lo) {
            return null
        }
        return Pair(lo, hi)
    }

    private fun logMessage(msg: String) = YieldOptimizerLog.debug("Fuzzer", msg)

    /**
     * Random.nextDouble() can return exactly 0, so it is redrawn; the draw is always in (0, 1).
     */
    private fun randomPositive(): Double {
        var r = Random.nextDouble()
        while (r <= 0.0) r = Random.nextDouble()
        return r
    }

    /**
     * Inverse-CDF sampling of a standard normal restricted to [zLo, zHi]. p at 0 or 1 maps to an
     * infinity, since the quantile has no finite value there.
     */
    private fun sampleTruncated(zLo: Double, zHi: Double): Double {
        val dist = NormalDistribution
        val pLow = dist.normalCdf(zLo)
        val pHigh = dist.normalCdf(zHi)
        val p = pLow + randomPositive() * (pHigh - pLow)
        return when {
            p <= 0.0 -> Double.NEGATIVE_INFINITY
            p >= 1.0 -> Double.POSITIVE_INFINITY
            else -> dist.quantile(p)
        }
    }

    private fun checkFraction(percent: Double, name: String): Boolean {
        if (percent.isInfinite() || percent.isNaN() || percent < 0.0) {
            logMessage("$name must be a finite fraction >= 0, got $percent; returning input unchanged")
            return false
        }
        return true
    }

    private fun checkSigma(sigma: Double): Boolean {
        if (sigma.isInfinite() || sigma.isNaN() || sigma <= 0.0) {
            logMessage("sigma must be finite and > 0, got $sigma; returning input unchanged")
            return false
        }
        return true
    }

    /**
     * [maxPercent] bounds the deviation of the result from [value], expressed as
     * a fraction (e.g. 0.2 means no more than ~20%). The multiplicative factor is
     * sampled from a log-normal whose underlying normal is truncated to
     * `[ln(1 - maxPercent), ln(1 + maxPercent)] / sigma`, and the result is then
     * clamped to `value ± maxPercent * |value|`.
     */
    fun fuzzLogNormal(value: Double, sigma: Double, maxPercent: Double): Double {
        if (!checkFraction(maxPercent, "maxPercent")) return value
        if (!checkSigma(sigma)) return value

        val (lo, hi) = computeBounds(value, maxPercent, maxPercent) ?: return value

        // Truncate the underlying normal so that result <= value * (1 + maxPercent).
        val zLo = if (maxPercent >= 1.0) {
            // ln(1 - maxPercent) is undefined here, so the lower side is unbounded.
            Double.NEGATIVE_INFINITY
        } else {
            ln(1.0 - maxPercent) / sigma
        }
        val zHi = ln(1.0 + maxPercent) / sigma

        // An infinite z makes the result 0 or infinite; the clamp below pulls it back into [lo,
        // hi].
        val z = sampleTruncated(zLo, zHi)
        val result = value * exp(sigma * z)
        return result.coerceIn(lo, hi)
    }

    fun fuzz(value: Double, percent: Double): Double =
        fuzzAsymmetric(value, percent, percent)

    fun fuzzAsymmetric(value: Double, lowerPercent: Double, upperPercent: Double): Double {
        if (!checkFraction(lowerPercent, "lowerPercent")) return value
        if (!checkFraction(upperPercent, "upperPercent")) return value

        val (lo, hi) = computeBounds(value, lowerPercent, upperPercent) ?: return value

        // Needs hi > lo, which computeBounds guarantees. Example: fuzz(100.0, 0.1) gives a uniform
        // draw in [90, 110).
        return Random.nextDouble(lo, hi)
    }
}
