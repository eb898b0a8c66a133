package ads.cache

/**
 * Load mode parsed from a backend value. Use [fromBackendValue] to parse a backend string,
 * defaulting to [BOTH] for unknown or missing values.
 */
enum class LoadMode(val backendValue: String) {
    LOAD("LOAD"),
    AD_REVENUE_CALLBACK("AD_REVENUE_CALLBACK"),
    BOTH("BOTH");

    fun isNotLoadOnly(): Boolean = this != LOAD
    fun isNotRevenueOnly(): Boolean = this != AD_REVENUE_CALLBACK

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, differently cased or unknown strings all
         * yield BOTH.
         */
        fun fromBackendValue(value: String?): LoadMode =
            entries.firstOrNull { it.backendValue == value } ?: BOTH
    }
}
