/*
 * Helper extensions over AdAdapter and AdState.
 */
package ad.adapter

import adapters.AdState

val AdAdapter.kvtT: Double
    get() {
        // Parses via toString, so 1.5 or "1.5" give 1.5; a missing, unparsable, zero or negative
        // value gives 0.0.
        return localExtras["kvtT"]?.let { kvtT ->
            kvtT.toString().toDoubleOrNull()?.takeIf { it > 0.0 }
        } ?: 0.0
    }

fun AdState.toFilterReason(): AdAdapter.AdapterFilterReason = when (this) {
    AdState.Idle -> AdAdapter.AdapterFilterReason.CHILD_DIRECTED
}
