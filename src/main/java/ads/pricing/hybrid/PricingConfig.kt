package ads.pricing.hybrid

/** User tuning knobs. */
class PricingConfig(
    val targetFillRates: List<Double>,
    /** Step size for online lognormal updates. */
    val learningRate: Double,
    /** Strength of the MAP pull towards the prior. */
    val priorStrength: Double,
    /** Factor applied to the last ladder price to add a safety floor rung. */
    val safeFloorPercent: Double,
    val emaAlpha: Double,
    /** A zScore threshold to filter/ignore outliers. If NULL do not filter. */
    val outlierZThreshold: Double?,
)
