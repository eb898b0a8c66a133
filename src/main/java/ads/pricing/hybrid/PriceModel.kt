package ads.pricing.hybrid

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Lognormal price model, log(P) ~ Normal(mu, sigma^2), with sigma kept as logSigma so it stays positive,
 * together with the prior used by the online MAP updates.
 */
class PriceModel(
    mu: Double,
    logSigma: Double,
    nObs: Int,
    muPrior: Double,
    val muPriorStd: Double,
    val sigmaPrior: Double,
    val sigmaPriorStd: Double,
) {
    var mu = mu
        private set

    var logSigma = logSigma
        private set

    var observationCount = nObs
        private set

    /** Prior mean of the log price, moved by [updateEma]. */
    var muPrior = muPrior
        private set

    /** Standard deviation of the log price, derived from [logSigma]. */
    val sigma: Double
        get() = exp(logSigma)

    fun buildPriceLadder(cfg: PricingConfig): List<Double> {
        // Each target fill rate maps to the (1 - rate) quantile of the lognormal price.
        return cfg.targetFillRates
            .map { exp(mu + NormalDistribution.quantile(1.0 - it) * sigma) }
            .toMutableList()
            .apply {
                // The rung is built from the last mapped price, which follows the order of
                // targetFillRates and is not necessarily the lowest. An empty list makes this[size
                // - 1] throw. Example: rates [0.5], mu = 0, sigma = 1 gives 1.0; safeFloorPercent
                // 0.8 adds 0.8; the result is [0.8, 1.0].
                add(this[size - 1] * cfg.safeFloorPercent)
                sort()
            }
    }

    fun isOutlier(cfg: PricingConfig, price: Double): Boolean {
        val threshold = cfg.outlierZThreshold ?: return false
        // Prices at or below zero are floored to 1e-12, so ln never returns -infinity or NaN.
        val z = (ln(max(price, 1e-12)) - mu) / sigma
        return abs(z) > threshold
    }

    /**
     * One online MAP step for (mu, logSigma) on an observed price: a fill uses the Gaussian score of the log price,
     * a no-fill the censored score; both are pulled towards the prior, and the step shrinks as observations grow.
     */
    fun update(cfg: PricingConfig, price: Double, filled: Boolean) {
        val logPrice = ln(max(price, 1e-12))
        // Clamping to [-10, 10] keeps both scores bounded for extreme prices.
        val z = ((logPrice - mu) / sigma).coerceIn(-10.0, 10.0)

        val (dlnDmu, dlnDlogSigma) = if (filled) {
            z / sigma to (z * z - 1.0)
        } else {
            // phi(z) / Phi(z), computed in log space; -z when that is not finite.
            val ratio = exp(NormalDistribution.logPdf(z) - NormalDistribution.logCdf(z))
            // For very negative z, phi/Phi tends to -z, which is used when the ratio overflows or
            // is NaN.
            val hazard = if (ratio.isInfinite() || ratio.isNaN()) -z else ratio
            -hazard / sigma to z * -hazard
        }

        // Gradient of the prior: -priorStrength * (param - prior).
        val dpMu = -cfg.priorStrength * (mu - muPrior)
        // The pull compares sigma with sigmaPrior, not logSigma.
        val dpLogSigma = -cfg.priorStrength * (sigma - sigmaPrior)

        // The step shrinks with experience, e.g. learningRate 0.1 with 100 observations gives 0.1
        // / 2 = 0.05.
        val step = cfg.learningRate / (observationCount * 0.01 + 1.0)

        // Each parameter moves by at most 1 per observation.
        val dMu = (step * (dlnDmu + dpMu / (muPriorStd * muPriorStd))).coerceIn(-1.0, 1.0)
        val dLogSigma = (step * (dlnDlogSigma + dpLogSigma / (sigmaPriorStd * sigmaPriorStd) * sigma)).coerceIn(-1.0, 1.0)

        mu += dMu
        // This keeps sigma within [0.05, 3], the same range create clamps to.
        logSigma = (logSigma + dLogSigma).coerceIn(ln(0.05), ln(3.0))

        observationCount++
    }

    /** Moves [muPrior] towards the log of [price] by an exponential moving average. */
    fun updateEma(cfg: PricingConfig, price: Double) {
        val logPrice = ln(max(price, 1e-12))
        // Example: emaAlpha 0.1, muPrior 0 and price e (log 1) give muPrior 0.1.
        muPrior = cfg.emaAlpha * logPrice + (1.0 - cfg.emaAlpha) * muPrior
    }

    companion object PriceModelFactory {
        fun create(mu: Double, sigma: Double, nObs: Int): PriceModel {
            // The same range that update keeps logSigma in.
            val clampedSigma = sigma.coerceIn(0.05, 3.0)
            // Never below 0.3, and also used as sigmaPriorStd.
            val muPriorStd = max(clampedSigma, 0.3)
            return PriceModel(
                mu = mu,
                logSigma = ln(clampedSigma),
                nObs = nObs,
                muPrior = mu,
                muPriorStd = muPriorStd,
                sigmaPrior = clampedSigma,
                sigmaPriorStd = muPriorStd,
            )
        }

        /** Seeds mu from [emaPrice] and sigma from the spread of the log [fillPrices]. */
        fun fromFillPrices(fillPrices: List<Double>, emaPrice: Double): PriceModel {
            val mu = ln(max(emaPrice, 1e-12))
            val sigma = if (fillPrices.size > 1) {
                val logPrices = fillPrices.map { ln(max(it, 1e-12)) }
                val logMean = logPrices.sum() / logPrices.size
                // Population variance, divided by n. The result is floored at 0.1, and zero or one
                // price gives 0.5.
                val variance = logPrices.sumOf { (it - logMean) * (it - logMean) } / logPrices.size
                max(sqrt(variance), 0.1)
            } else 0.5
            return create(mu, sigma, 0)
        }
    }
}
