/*
 * Standard normal distribution math built on one complementary error function. erfc chooses a
 * rational approximation by |x| (up to 0.46875, up to 4, above 4), using the private coefficient
 * arrays. normalCdf, logCdf and quantile all reach it through Phi(z) = 0.5 * erfc(-z / sqrt(2)).
 * quantile starts from its own piecewise rational guess and corrects it with one Halley step
 * against that CDF; smooth and linspace are independent helpers.
 */
package ads.pricing.hybrid

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Standard Normal Distribution utilities for probabilistic computations.
 */
object NormalDistribution {

    /**
     * Cumulative Distribution Function (CDF) for the standard normal distribution.
     * Uses the complementary error function via erfc.
     */
    fun normalCdf(z: Double): Double {
        // Infinities are caught first because in erfc an infinite ax makes ax - ymXsq NaN. For
        // finite z, e.g. z = 0, the result is 0.5 * erfc(0) = 0.5.
        return when {
            z == Double.NEGATIVE_INFINITY -> 0.0
            z == Double.POSITIVE_INFINITY -> 1.0
            else -> 0.5 * erfc(-z / sqrt(2.0))
        }
    }

    /**
     * Exponentially weighted blend of the current value toward the target.
     */
    fun smooth(current: Double, target: Double, alpha: Double): Double {
        // alpha = 1 returns target and alpha = 0 returns current; e.g. current 10, target 20,
        // alpha 0.25 gives 5 + 7.5 = 12.5.
        return alpha * target + (1.0 - alpha) * current
    }

    /**
     * Complementary error function (erfc), evaluated with rational approximations
     * over three ranges of |x|.
     */
    fun erfc(x: Double): Double {
        val ax = abs(x)
        val packed: Double

        // This branch computes erf(x) from a rational function of x squared and returns 1 - erf(x)
        // directly; x keeps its sign in the product, so the early return skips the final
        // reflection.
        if (ax <= 0.46875) {
            val y = if (ax > 1.11e-16) ax * ax else 0.0
            // Horner evaluation: the last numerator entry seeds the sum, the loop folds in entries
            // 0 to 2, and entry 3 is added at the end.
            var xnum = erfSmallNum[4] * y
            var xden = y
            for (i in 0..2) {
                xnum = (xnum + erfSmallNum[i]) * y
                xden = (xden + erfSmallDen[i]) * y
            }
            val erfAx = x * (xnum + erfSmallNum[3]) / (xden + erfSmallDen[3])
            return 1.0 - erfAx
        }

        // Here the rational function approximates erfc(|x|) * exp(x^2), so multiplying by
        // exp(-x^2) below recovers erfc(|x|).
        if (ax <= 4.0) {
            var xnum = erfMidNum[8] * ax
            var xden = ax
            for (i in 0..6) {
                xnum = (xnum + erfMidNum[i]) * ax
                xden = (xden + erfMidDen[i]) * ax
            }
            val result = (xnum + erfMidNum[7]) / (xden + erfMidDen[7])
            // Split ax at a multiple of 1/16 so exp(-ax * ax) is computed in two accurate parts
            val ymXsq = floor(ax * 16.0) / 16.0
            // e.g. ax = 1.3: ymXsq = floor(20.8) / 16 = 1.25 and del = 0.05 * 2.55 = 0.1275, and
            // the two exponents sum to 1.69, which is 1.3 squared.
            val del = (ax - ymXsq) * (ax + ymXsq)
            packed = exp(-ymXsq * ymXsq) * exp(-del) * result
        } else {
            // Above 4 the series runs in 1 / x^2; subtracting it from 1/sqrt(pi) and dividing by
            // |x| again leaves a value that carries the factor exp(x^2).
            val y = 1.0 / (x * x)
            var xnum = erfLargeNum[5] * y
            var xden = y
            for (i in 0..3) {
                xnum = (xnum + erfLargeNum[i]) * y
                xden = (xden + erfLargeDen[i]) * y
            }
            val result = y * (xnum + erfLargeNum[4]) / (xden + erfLargeDen[4])
            val resultAfterAdd = (ERFC_C1 - result) / ax
            val ymXsq = floor(ax * 16.0) / 16.0
            val del = (ax - ymXsq) * (ax + ymXsq)
            packed = exp(-ymXsq * ymXsq) * exp(-del) * resultAfterAdd
        }

        // The branches above give erfc(|x|), and erfc(x) = 2 - erfc(-x) handles negative x, so
        // erfc(-5) comes out close to 2.
        return if (x < 0.0) 2.0 - packed else packed
    }

    /**
     * Create a linear space of values (similar to numpy.linspace).
     */
    fun linspace(start: Double, end: Double, n: Int): List<Double> {
        // Without this guard, n = 1 divides by zero and start + 0 * step is NaN; n = 0 gives an
        // empty list. linspace(0.0, 1.0, 5) has step 0.25 and gives 0.0, 0.25, 0.5, 0.75, 1.0.
        if (n == 1) return listOf(start)
        val step = (end - start) / (n - 1)
        return List(n) { i -> start + i * step }
    }

    /**
     * Log of the standard normal CDF: log(Phi(z)) = log(0.5 * erfc(-z/sqrt(2)))
     */
    fun logCdf(z: Double): Double {
        return kotlin.math.ln(0.5) + kotlin.math.ln(erfc(-z / sqrt(2.0)))
    }

    /**
     * Log of the standard normal PDF: log(phi(z)) = -0.5*z^2 - 0.5*log(2*pi)
     */
    fun logPdf(z: Double): Double {
        return -LOG_SQRT_TWO_PI - 0.5 * z * z
    }

    /**
     * Standard normal quantile (inverse CDF).
     *
     * Uses a rational approximation with one step of
     * Halley refinement using the analytical CDF.
     */
    fun quantile(p: Double): Double {
        // The tail formulas take ln(p) or ln(1 - p), so p of exactly 0 or 1 throws
        // IllegalArgumentException.
        require(p > 0.0 && p < 1.0) { "p must be in (0, 1), got $p" }

        val x: Double

        if (p < P_LOW) {
            // Lower tail
            val q = sqrt(-2.0 * ln(p))
            // e.g. p = 0.01 gives q = sqrt(-2 ln 0.01) ≈ 3.035. p = 0.99 gets the same q in the
            // upper tail with the ratio negated, so the unrefined guesses are symmetric.
            x = (((((C_TAIL_C0 * q + C_TAIL_C1) * q + C_TAIL_C2) * q + C_TAIL_C3) * q + C_TAIL_C4) * q + C_TAIL_C5) /
                    ((((C_TAIL_D0 * q + C_TAIL_D1) * q + C_TAIL_D2) * q + C_TAIL_D3) * q + 1.0)
        } else if (p <= P_HIGH) {
            // Central region
            val q = p - 0.5
            // p = 0.5 gives q = 0 and x = 0 exactly, and the refinement keeps 0 because the error
            // is 0.
            val r = q * q
            x = (((((C_CENTER_A0 * r + C_CENTER_A1) * r + C_CENTER_A2) * r + C_CENTER_A3) * r + C_CENTER_A4) * r + C_CENTER_A5) * q /
                    (((((C_CENTER_B0 * r + C_CENTER_B1) * r + C_CENTER_B2) * r + C_CENTER_B3) * r + C_CENTER_B4) * r + 1.0)
        } else {
            // Upper tail
            val q = sqrt(-2.0 * ln(1.0 - p))
            x = -((((((C_TAIL_C0 * q + C_TAIL_C1) * q + C_TAIL_C2) * q + C_TAIL_C3) * q + C_TAIL_C4) * q + C_TAIL_C5)) /
                    ((((C_TAIL_D0 * q + C_TAIL_D1) * q + C_TAIL_D2) * q + C_TAIL_D3) * q + 1.0)
        }

        // One step of Halley refinement using analytical CDF; 2.5066282746310002 is sqrt(2*pi)
        val error = 0.5 * erfc(-x / sqrt(2.0)) - p
        // error / phi(x) is the Newton correction; dividing it by 1 + x * correction / 2 adds the
        // curvature term of Halley's method.
        val derivative = error * 2.5066282746310002 * kotlin.math.exp(x * x / 2.0)
        val refined = x - derivative / (1.0 + x * derivative / 2.0)

        // For extreme p, exp(x * x / 2) can overflow and make the correction infinite or NaN.
        return if (refined.isInfinite() || refined.isNaN()) {
            // Fall back to the unrefined approximation
            x
        } else {
            refined
        }
    }

    // ---- erfc coefficient arrays ----

    private val erfSmallNum = doubleArrayOf(
        3.16112374387056560e+00, 1.13864154151050156e+02,
        3.77485237685302021e+02, 3.20937758913846947e+03, 1.85777706184603153e-01
    )

    /**
     * Each Num array has one more entry than its Den array; erfc uses the extra last numerator
     * entry to seed its Horner sum.
     */
    private val erfSmallDen = doubleArrayOf(
        2.3601290952344122e+01, 2.4402463793444417e+02,
        1.2826165260773723e+03, 2.844236833439171e+03
    )

    private val erfMidNum = doubleArrayOf(
        5.64188496988670089e-01, 8.88314979438837594e+00,
        6.61191906371416296e+01, 2.98635138197400131e+02,
        8.81952221241769090e+02, 1.71204761263407058e+03,
        2.05107837782607147e+03, 1.2303393547979972e+03, 2.15311535474403846e-08
    )

    private val erfMidDen = doubleArrayOf(
        1.57449261107098347e+01, 1.17693950891312499e+02,
        5.37181101862009858e+02, 1.62138957456669019e+03,
        3.29079923573345963e+03, 4.36261909014324716e+03,
        3.43936767414372164e+03, 1.2303393548037495e+03
    )

    private val erfLargeNum = doubleArrayOf(
        3.05326634961232344e-01, 3.60344899949804439e-01,
        1.25781726111229246e-01, 1.60837851487422701e-02,
        6.58749161529837803e-04, 1.63153871373020978e-02
    )

    private val erfLargeDen = doubleArrayOf(
        2.56852019228982242e+00, 1.87295284992346047e+00,
        5.27905102951428412e-01, 6.05183413124413191e-02, 2.33520497626869185e-03
    )

    // 1/sqrt(pi)
    private const val ERFC_C1 = 0.5641895835477563

    // ln(sqrt(2*pi))
    private const val LOG_SQRT_TWO_PI = 0.9189385332046727

    // ---- quantile coefficients ----

    private const val P_LOW = 0.02425
    /**
     * P_HIGH equals 1 - P_LOW, so the two tails cover equal probability, and p equal to either
     * bound takes the central branch.
     */
    private const val P_HIGH = 0.97575

    // Central region: |p - 0.5| <= P_HIGH - 0.5
    private val C_CENTER_A = doubleArrayOf(
        -3.969683028665376e+01, 2.209460984245205e+02,
        -2.759285104469687e+02, 1.383577518672690e+02,
        -3.066479806614716e+01, 2.506628277459239e+00
    )
    private val C_CENTER_B = doubleArrayOf(
        -5.447609879822406e+01, 1.615858368580409e+02,
        -1.556989798598866e+02, 6.680131188771972e+01, -1.328068155288572e+01
    )

    // Tail region
    private val C_TAIL_C = doubleArrayOf(
        -7.784894002430293e-03, -3.223964580411365e-01,
        -2.400758277161838e+00, -2.549732539343734e+00,
        4.374664141464968e+00, 2.938163982698783e+00
    )
    private val C_TAIL_D = doubleArrayOf(
        7.784695709041462e-03, 3.224671290700398e-01,
        2.445134137142996e+00, 3.754408661907416e+00
    )

    // Convenience aliases
    private val C_CENTER_A0 = C_CENTER_A[0]; private val C_CENTER_A1 = C_CENTER_A[1]
    /**
     * Kotlin runs property initializers in declaration order, so these aliases must stay below the
     * arrays they read; an alias moved above its array would find it still null during object
     * initialization.
     */
    private val C_CENTER_A2 = C_CENTER_A[2]; private val C_CENTER_A3 = C_CENTER_A[3]
    private val C_CENTER_A4 = C_CENTER_A[4]; private val C_CENTER_A5 = C_CENTER_A[5]
    private val C_CENTER_B0 = C_CENTER_B[0]; private val C_CENTER_B1 = C_CENTER_B[1]
    private val C_CENTER_B2 = C_CENTER_B[2]; private val C_CENTER_B3 = C_CENTER_B[3]
    private val C_CENTER_B4 = C_CENTER_B[4]
    private val C_TAIL_C0 = C_TAIL_C[0]; private val C_TAIL_C1 = C_TAIL_C[1]
    private val C_TAIL_C2 = C_TAIL_C[2]; private val C_TAIL_C3 = C_TAIL_C[3]
    private val C_TAIL_C4 = C_TAIL_C[4]; private val C_TAIL_C5 = C_TAIL_C[5]
    private val C_TAIL_D0 = C_TAIL_D[0]; private val C_TAIL_D1 = C_TAIL_D[1]
    private val C_TAIL_D2 = C_TAIL_D[2]; private val C_TAIL_D3 = C_TAIL_D[3]
}
