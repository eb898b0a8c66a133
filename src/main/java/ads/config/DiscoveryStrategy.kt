package ads.config

/** Price discovery algorithm named by PriceDiscoveryConfig.type. */
enum class DiscoveryStrategy(val stateFamily: String) {
    FIXED("fixed"),
    DYNAMIC_SEARCH_POINTS("dynamic"),
    DYNAMIC_HYBRID("hybrid"),
    FIXED_HYBRID("hybrid"),
    UNIVERSAL_HYBRID("hybrid"),
    ADMOB_PRO("hybrid"),
}
