package ads.adapter

import sdk.ads.AdDisplayState

/**
 * Extracts the "kvtT" value from the [AdAdapter.extras] of the given [AdAdapter]. If it is missing,
 * not a number or not positive, 0 is returned.
 */
val AdAdapter.kvtT: Double
    get() = this.extras["kvtT"]?.toString()?.toDoubleOrNull()?.takeIf { it > 0 } ?: 0.0

/**
 * Every display state maps to CHILD_DIRECTED. The when has no else branch, so a new state must be
 * mapped before this compiles.
 */
fun AdDisplayState.toFilterReason(): AdAdapter.FilterReason = when (this) {
    AdDisplayState.NoAdState -> AdAdapter.FilterReason.CHILD_DIRECTED
}
