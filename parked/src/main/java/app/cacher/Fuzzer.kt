package app.cacher

import app.pricing.hybrid.NormalDistribution
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.random.Random

/**
 * Every public function returns value unchanged on an invalid fraction or sigma, a non-finite
 * window, or an empty window.
 */
object Fuzzer {

    private fun nextUniform(): Double {
        // nextDouble() returns [0.0, 1.0); 0.0 is rejected so the draw lies in (0.0, 1.0).
        var u = Random.nextDouble()
        while (u <= 0.0) {
            u = Random.nextDouble()
        }
        return u
    }

    /**
     * Samples `Z ~ N(0, 1)` truncated to `[zLo, zHi]` via inverse-CDF (CDF inversion).
     *
     * Inverse-CDF works for any interval width, so narrow windows do not need rejection sampling.
     */
    @Suppress("ReturnCount")
    private fun sampleTruncatedNormal(zLo: Double, zHi: Double): Double {
        val cLo = NormalDistribution.cdf(zLo)
        val cHi = NormalDistribution.cdf(zHi)
        // u is uniform over (cLo, cHi), so inverseCdf(u) is Z restricted to [zLo, zHi].
        val u = cLo + nextUniform() * (cHi - cLo)
        // inverseCdf has no finite value at 0 or 1. An infinite Z makes exp give 0 or infinity,
        // and fuzzLogNormal's coerceIn pulls that back into the window.
        if (u <= 0.0) return Double.NEGATIVE_INFINITY
        if (u >= 1.0) return Double.POSITIVE_INFINITY
        return NormalDistribution.inverseCdf(u)
    }

    /**
     * Returns true if [percent] is a valid non-negative fraction; otherwise logs [name] and
     * returns false, signalling the caller to return the input unchanged.
     */
    private fun checkFraction(percent: Double, name: String): Boolean {
        // NaN fails every comparison, so it needs its own check. Fractions above 1 are accepted
        // and can push the window past zero.
        if (percent.isInfinite() || percent.isNaN() || percent < 0.0) {
            logWarning("$name must be a finite fraction >= 0, got $percent; returning input unchanged")
            return false
        }
        return true
    }

    /**
     * Returns true if [sigma] is a valid strictly-positive finite value; otherwise logs a
     * warning and returns false, signalling the caller to return the input unchanged.
     */
    private fun checkSigma(sigma: Double): Boolean {
        // sigma divides the log bounds. Zero would make them infinite, and a negative value would
        // swap them.
        if (sigma.isInfinite() || sigma.isNaN() || sigma <= 0.0) {
            logWarning("sigma must be finite and > 0, got $sigma; returning input unchanged")
            return false
        }
        return true
    }

    private fun logWarning(message: String) {
        Logger2.warn(tag = "Fuzzer", message = message)
    }

    /**
     * Fuzzes [value] according to the configured bid fuzzing [percent].
     *
     * By default, fuzzing is symmetric around `value`, covering `[value - percent*|value|, value + percent*|value|]` (e.g. a 35% range yields `[value - 0.35*|value|, value + 0.35*|value|]`); use [fuzzAsymmetric] to vary the width on either side.
     *
     * Example: `fuzz(5.0, 0.35)` samples a value uniformly from `[3.25, 6.75]`.
     *
     * When [percent] is `0.0`, the window is empty and the input `value` is returned unchanged.
     * Invalid [percent] or non-finite [value] returns `value` unchanged.
     *
     * @param value The floor or bid value to fuzz.
     * @param percent Fractional radius around the input value for the fuzzing window; must be a finite fraction `>= 0.0` (e.g. `0.10` for ±10%). A `0.0` value is effectively a no-op that returns `value` unchanged.
     */
    fun fuzz(value: Double, percent: Double): Double = fuzzAsymmetric(value, percent, percent)

    /**
     * Fuzzes [value] uniformly in `[value - lowerPercent*|value|, value + upperPercent*|value|]`.
     *
     * Example: `fuzzAsymmetric(5.0, 0.10, 0.35)` samples a value uniformly from `[4.5, 6.75]`.
     *
     * Invalid bounds and non-finite inputs return `value` unchanged.
     */
    fun fuzzAsymmetric(
        value: Double,
        lowerPercent: Double,
        upperPercent: Double,
    ): Double {
        if (!checkFraction(lowerPercent, "lowerPercent")) return value
        if (!checkFraction(upperPercent, "upperPercent")) return value

        // The window uses |value|, so a negative value still gets lower < upper: -5.0 at 0.35
        // gives [-6.75, -3.25]. A value of 0 gives an empty window and returns 0.
        val (lowerBand, upperBand) = computeBounds(value, lowerPercent, upperPercent) ?: return value

        // upperBand is exclusive, so it is never returned.
        return Random.nextDouble(lowerBand, upperBand)
    }

    /**
     * Fuzzes [value] with a log-normal distribution (heavy right tail), truncated to
     * `[value - maxPercent*|value|, value + maxPercent*|value|]`.
     *
     * Multiplies [value] by `exp(sigma * Z)` where `Z ~ N(0, 1)` is truncated to
     * `[ln(1 - maxPercent) / sigma, ln(1 + maxPercent) / sigma]`, so the factor stays within
     * `[1 - maxPercent, 1 + maxPercent]`. The result is clamped to the window.
     * Smaller [sigma] concentrates samples near [value]; larger [sigma] spreads them more evenly
     * across the window.
     *
     * The truncation is applied via inverse-CDF (CDF inversion) so tiny windows do not need
     * rejection sampling.
     *
     * When [maxPercent] is `0.0`, the window is empty and `value` is returned unchanged;
     * invalid [maxPercent], [sigma], or non-finite [value] also return `value` unchanged.
     *
     * @param value The floor price or bid value to fuzz.
     * @param sigma Standard deviation in log-space; controls concentration near [value]. Must be strictly positive and finite; invalid values return `value` unchanged.
     * @param maxPercent Fraction of [value] allowed in each direction; must be a finite fraction `>= 0.0`. A `0.0` value returns `value` unchanged.
     */
    fun fuzzLogNormal(value: Double, sigma: Double, maxPercent: Double): Double {
        if (!checkFraction(maxPercent, "maxPercent")) return value
        if (!checkSigma(sigma)) return value

        val (lowerBand, upperBand) = computeBounds(value, maxPercent, maxPercent) ?: return value

        // ln(1 - p) is negative infinity at p = 1 and NaN above it, so the lower z is left
        // unbounded and coerceIn supplies the bound. Example: sigma 0.5, p 0.2 gives zLo =
        // ln(0.8)/0.5 ≈ -0.446 and zHi = ln(1.2)/0.5 ≈ 0.365.
        val zLo = if (maxPercent >= 1.0) {
            Double.NEGATIVE_INFINITY
        } else {
            ln(1 - maxPercent) / sigma
        }
        val zHi = ln(maxPercent + 1.0) / sigma
        val zFuzzed = sampleTruncatedNormal(zLo, zHi)

        // With value 5.0 and p 0.2, the factor lies in [0.8, 1.2] and the window is [4.0, 6.0].
        // For a negative value, a factor above 1 moves the result down.
        return (value * exp(sigma * zFuzzed)).coerceIn(lowerBand, upperBand)
    }

    /**
     * Computes the fuzzing window [[value] - lowerPercent*|value|, [value] + upperPercent*|value|].
     *
     * Returns null when the window width is not finite or the window is empty
     * (`upper <= lower`); callers should return [value] unchanged.
     */
    private fun computeBounds(
        value: Double,
        lowerPercent: Double,
        upperPercent: Double,
    ): Pair<Double, Double>? {
        val absF = abs(value)
        val lowerBand = value - lowerPercent * absF
        val upperBand = value + upperPercent * absF
        val width = upperBand - lowerBand
        // A value near Double.MAX_VALUE can overflow a band to infinity, and an infinite or NaN
        // value makes width NaN. upper <= lower covers value 0 and both percents at 0.
        if (width.isInfinite() || width.isNaN() || upperBand <= lowerBand) return null
        return lowerBand to upperBand
    }
}
