/*
 * Lists the selector kinds, each with the systemName used as the selector name and selector id in
 * telemetry. Every entry overrides isEnabled to true.
 */
package ad.selection

enum class MediationType(val systemName: String) {
    HYBRID_MEDIATION_01("hybrid_mediation_01") {
        override val isEnabled = true
    },
    DYNAMIC_MEDIATION_01("dynamic_mediation_01") {
        override val isEnabled = true
    },
    OPTIMIZED_HYBRID_MEDIATION_01("optimized_hybrid_mediation_01") {
        override val isEnabled = true
    },
    BLOCK_MEDIATION_MAX_PRICE_01("block_mediation_max_price_01") {
        override val isEnabled = true
    };

    abstract val isEnabled: Boolean

    companion object {
        /**
         * Matches the constant name, not systemName, ignoring case, so "dynamic_mediation_01"
         * gives DYNAMIC_MEDIATION_01. Unknown values give null.
         */
        fun fromName(value: String): MediationType? =
            entries.find { it.name.equals(value, ignoreCase = true) }
    }
}
