package ads.cache

import java.math.BigDecimal

/**
 * No-fill sleep tunables. `sleepAfterNoFillsEpsilon` and `sleepAfterNoFillsGeneric` must be at
 * least 1; `epsilon` must not be negative.
 */
data class NoFillConfig(
    val sleepAfterNoFillsEpsilon: Int = 3,
    val epsilon: BigDecimal = DEFAULT_EPSILON,
    val sleepAfterNoFillsGeneric: Int = 10,
) {
    /**
     * Bad values throw IllegalArgumentException from both the constructor and copy(). An epsilon
     * of 0 is allowed.
     */
    init {
        require(sleepAfterNoFillsEpsilon >= 1) { "sleepAfterNoFillsEpsilon must be >= 1" }
        require(sleepAfterNoFillsGeneric >= 1) { "sleepAfterNoFillsGeneric must be >= 1" }
        require(epsilon.signum() >= 0) { "epsilon must be >= 0" }
    }

    companion object {
        val DEFAULT_EPSILON: BigDecimal = BigDecimal("0.01")
    }
}
