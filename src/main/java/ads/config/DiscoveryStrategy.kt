package ads.config

/** Price discovery algorithm named by PriceDiscoveryConfig.type. */
enum class DiscoveryStrategy {
    FIXED,
    DYNAMIC_SEARCH_POINTS,
    DYNAMIC_HYBRID,
    FIXED_HYBRID,
    UNIVERSAL_HYBRID,
    ADMOB_PRO,
}
